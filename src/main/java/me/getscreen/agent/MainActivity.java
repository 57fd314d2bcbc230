package me.getscreen.agent;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.getscreen.agent.request.InputRequestActivity;
import me.getscreen.agent.request.MediaProjectionRequestActivity;
import me.getscreen.agent.request.SAWRequestActivity;
import me.getscreen.agent.request.StorageRequestActivity;
import me.getscreen.agent.ui.LoginFragment;
import me.getscreen.agent.ui.MainFragment;
import me.getscreen.agent.ui.SessionsFragment;
import me.getscreen.agent.ui.SettingsFragment;

/**
 * The launcher: starts and binds MainService, keeps the shared GetscreenModel current and shows the
 * main, login, settings and sessions screens, whose requests it carries out.
 */
public class MainActivity extends AppCompatActivity implements GetscreenUI, MainService.Callback {

    private GetscreenModel mModel;
    private MainService mService;
    private boolean mBound;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mWarningTask = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                mModel.doRefreshWarning(mService);
            }
            // the model checks at most once a WARNING_PERIOD, so asking more often keeps it on time
            mHandler.postDelayed(this, GetscreenModel.WARNING_PERIOD / 4);
        }
    };

    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mService != null) {
                mModel.doRefresh(mService);
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((MainService.LocalBinder) binder).getService();
            mService.setCallback(MainActivity.this);
            mModel.doRefresh(mService);
            mModel.doRefreshWarning(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigManager.getInstance().parseIntent(this, getIntent());
        Intent service = new Intent(this, MainService.class);
        startService(service);
        if (ConfigManager.getInstance().isHidden()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        mModel = new ViewModelProvider(this).get(GetscreenModel.class);
        findViewById(R.id.nav_main).setOnClickListener(v -> showScreen(new MainFragment(), R.string.title_main));
        findViewById(R.id.nav_login).setOnClickListener(v -> showScreen(new LoginFragment(), R.string.title_login));
        findViewById(R.id.nav_settings).setOnClickListener(v -> showScreen(new SettingsFragment(), R.string.title_settings));
        findViewById(R.id.nav_sessions).setOnClickListener(v -> showScreen(new SessionsFragment(), R.string.title_sessions));
        if (savedInstanceState == null) {
            showScreen(new MainFragment(), R.string.title_main);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mRefreshReceiver, new IntentFilter("DO-REFRESH"));
        mBound = bindService(service, mConnection, Context.BIND_AUTO_CREATE);
        mHandler.post(mWarningTask);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ConfigManager.getInstance().parseIntent(this, intent);
        if (ConfigManager.getInstance().isHidden()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mModel != null) {
            mHandler.removeCallbacks(mWarningTask);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRefreshReceiver);
        }
        unbind();
        super.onDestroy();
    }

    private void unbind() {
        if (mService != null) {
            mService.setCallback(null);
            mService = null;
        }
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private void showScreen(Fragment fragment, int title) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        setTitle(title);
    }

    @Override
    public void onEvent(GetscreenEvent event) {
        mModel.doUpdateEvent(mService, event);
    }

    @Override
    public void onPermissionResult() {
        mModel.doRefreshControl(mService);
    }

    @Override
    public String getServer() {
        return GetscreenJNI.getServer();
    }

    @Override
    public boolean isCustomServer() {
        return GetscreenJNI.isCustomServer();
    }

    @Override
    public void changeServer(String server) {
        GetscreenJNI.changeServer(server);
    }

    @Override
    public int getAddonVersion() {
        return 0;
    }

    @Override
    public void login(String login) {
        GetscreenJNI.login(login);
    }

    @Override
    public void logout() {
        GetscreenJNI.logout();
    }

    @Override
    public boolean shareLink(int mode) {
        String url = mModel.getUrl().getValue();
        if (mode == R.id.copy_link) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), url));
            Toast.makeText(this, R.string.link_copied, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (mode == R.id.send_link) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
            return true;
        }
        return false;
    }

    @Override
    public void setName(String name) {
        GetscreenJNI.setName(name);
    }

    @Override
    public String getName() {
        return GetscreenJNI.getName();
    }

    @Override
    public void exit() {
        unbind();
        stopService(new Intent(this, MainService.class));
        finish();
    }

    @Override
    public void stopSession() {
        GetscreenJNI.stopSession();
    }

    @Override
    public void setOneTime(boolean oneTime) {
        GetscreenJNI.setOneTime(oneTime);
    }

    @Override
    public void setConfirmation(boolean confirmation) {
        GetscreenJNI.setConfirmation(confirmation);
    }

    @Override
    public void setOnlyView(boolean onlyView) {
        GetscreenJNI.setOnlyView(onlyView);
    }

    @Override
    public void setFileDownload(boolean fileDownload) {
        GetscreenJNI.setFileDownload(fileDownload);
    }

    @Override
    public void refreshOnlyView() {
        if (mService != null) {
            mModel.doRefreshControl(mService);
        }
    }

    /** Only the session and the list: the other values follow the agent's events. */
    @Override
    public void updateSessions() {
        if (mService != null) {
            GetscreenSession session = mService.getActiveSession();
            mModel.getSession().setValue(session);
            mModel.getSessions().setValue(mService.getSessions(session));
        }
    }

    @Override
    public void requestPermissionCapture() {
        startActivity(new Intent(this, MediaProjectionRequestActivity.class));
    }

    @Override
    public void requestPermissionInput() {
        startActivity(new Intent(this, InputRequestActivity.class));
    }

    @Override
    public void requestPermissionStorage() {
        startActivity(new Intent(this, StorageRequestActivity.class));
    }

    @Override
    public void requestPermissionSAW() {
        startActivity(new Intent(this, SAWRequestActivity.class));
    }
}
