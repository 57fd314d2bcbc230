package me.getscreen.agent;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

import java.util.ArrayList;
import java.util.List;

import me.getscreen.agent.protector.ProtectorManager;
import me.getscreen.agent.request.ConfirmRequestActivity;
import me.getscreen.agent.request.SAWRequestActivity;
import me.getscreen.agent.request.StorageRequestActivity;

/**
 * Runs the agent for as long as the app is on: starts it, polls its events on the main thread and
 * hands them to the bound screen, takes the request activities' results and captures the screen
 * once capture is granted.
 */
public class MainService extends Service {

    public static final String ACTION_CONFIRM_RESULT = "ACTION_CONFIRM_RESULT";
    public static final String ACTION_MEDIA_PROJECTION_RESULT = "ACTION_MEDIA_PROJECTION_RESULT";
    public static final String ACTION_INPUT_RESULT = "ACTION_INPUT_RESULT";
    public static final String ACTION_STORAGE_RESULT = "ACTION_STORAGE_RESULT";
    public static final String ACTION_SYSTEM_ALERT_RESULT = "ACTION_SYSTEM_ALERT_RESULT";

    private static final String TAG = "MainService";
    private static final int EVENT_PERIOD = 200; // ms
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "agent";

    /** What the bound screen is told. */
    public interface Callback {
        void onEvent(GetscreenEvent event);

        void onPermissionResult();
    }

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Callback mCallback;
    private ProtectorManager mProtector;
    private Intent mProjectionData;
    private ScreenCapturerAndroid mCapturer;
    private EglBase mEglBase;
    private SurfaceTextureHelper mTextureHelper;

    private final Runnable mEventTask = new Runnable() {
        @Override
        public void run() {
            for (GetscreenEvent event = GetscreenJNI.getEvent(); event != null; event = GetscreenJNI.getEvent()) {
                onAgentEvent(event);
            }
            mHandler.postDelayed(this, EVENT_PERIOD);
        }
    };

    private final ClipboardManager.OnPrimaryClipChangedListener mClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                GetscreenJNI.notifyClipboard(clip.getItemAt(0).getText().toString());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(false);

        ConfigManager.getInstance().start(this);
        ConfigManager.getInstance().printSettings();
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        GetscreenJNI.initializeAgent(BuildConfig.PROGRAM_SERVER, id);
        GetscreenJNI.sendAnalyticsDefender(Build.HOST);

        if (ProtectorManager.isEnabled(this)) {
            mProtector = new ProtectorManager(this);
            mProtector.start(this);
        }
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(mClipListener);
        mHandler.post(mEventTask);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mEventTask);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(mClipListener);
        stopCapture();
        if (mProtector != null) {
            mProtector.shutdown();
            mProtector = null;
        }
        ConfigManager.getInstance().stop(this);
        GetscreenJNI.shutdownAgent();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CONFIRM_RESULT.equals(action)) {
            GetscreenJNI.confirmResponse(intent.getIntExtra(ConfirmRequestActivity.PARAM_TYPE, 0),
                    intent.getIntExtra(ConfirmRequestActivity.PARAM_RESPONSE, GetscreenJNI.CONFIRM_DECLINE));
        } else if (ACTION_MEDIA_PROJECTION_RESULT.equals(action)) {
            Intent data = intent.getParcelableExtra("ACTION_MEDIA_PROJECTION_EXTRA_DATA");
            if (intent.getIntExtra("ACTION_MEDIA_PROJECTION_EXTRA_CODE", 0) == Activity.RESULT_OK && data != null) {
                mProjectionData = data;
                startCapture();
            } else {
                GetscreenJNI.onFrameFailed();
            }
            notifyPermissionResult();
        } else if (ACTION_INPUT_RESULT.equals(action) || ACTION_STORAGE_RESULT.equals(action)
                || ACTION_SYSTEM_ALERT_RESULT.equals(action)) {
            notifyPermissionResult();
        }
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GetscreenJNI.notifyConfiguration();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private void notifyPermissionResult() {
        if (mCallback != null) {
            mCallback.onPermissionResult();
        }
    }

    private void onAgentEvent(GetscreenEvent event) {
        if (event.cmd == GetscreenEvent.GUI_IN_STATUS && event.value == GetscreenJNI.APP_STATUS_CONNECT) {
            ConfigManager.getInstance().apply(this);
        } else if (event.cmd == GetscreenEvent.GUI_IN_CONFIRM_REQUEST) {
            showConfirmRequest(event.value);
        } else if (event.cmd == GetscreenEvent.GUI_IN_CANCEL_CONFIRM) {
            ConfirmRequestActivity.sendCancel(this);
        }
        if (mCallback != null) {
            mCallback.onEvent(event);
        }
    }

    /**
     * The requesting viewer is the newest session: a new viewer while it waits to be let in, the
     * connected one when it asks for a download.
     */
    private void showConfirmRequest(int type) {
        List<GetscreenSession> sessions = getSessions(null);
        GetscreenSession session = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
        Intent intent = new Intent(this, ConfirmRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ConfirmRequestActivity.PARAM_TYPE, type);
        intent.putExtra(ConfirmRequestActivity.PARAM_TIMER, ConfirmRequestActivity.DEFAULT_TIMER);
        if (session != null) {
            intent.putExtra(ConfirmRequestActivity.PARAM_TEXT, session.browser + "\n" + session.city + "\n\n" + session.ip);
        }
        startActivity(intent);
    }

    private void startForeground(boolean capture) {
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_text))
                    .build();
            if (capture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // Android 14 refuses the screen-capture type before the capture grant.
            GetscreenJNI.logger(GetscreenJNI.LOG_WARNING, TAG, "no foreground: " + e);
        }
    }

    private void startCapture() {
        stopCapture();
        startForeground(true);
        try {
            mCapturer = new ScreenCapturerAndroid(mProjectionData, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    mProjectionData = null;
                    GetscreenJNI.onFrameFailed();
                }
            });
            mEglBase = EglBase.create();
            mTextureHelper = SurfaceTextureHelper.create("capture", mEglBase.getEglBaseContext());
            mCapturer.initialize(mTextureHelper, this, new CapturerObserver() {
                @Override
                public void onCapturerStarted(boolean success) {
                    if (!success) {
                        GetscreenJNI.onFrameFailed();
                    }
                }

                @Override
                public void onCapturerStopped() {
                    GetscreenJNI.onFrameFailed();
                }

                @Override
                public void onFrameCaptured(VideoFrame frame) {
                    onFrame(frame);
                }
            });
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mCapturer.startCapture(metrics.widthPixels, metrics.heightPixels, 30);
        } catch (Throwable e) {
            GetscreenJNI.logger(GetscreenJNI.LOG_ERROR, TAG, "capture failed: " + e);
            GetscreenJNI.onFrameFailed();
            stopCapture();
        }
    }

    private void stopCapture() {
        try {
            if (mCapturer != null) {
                mCapturer.stopCapture();
                mCapturer.dispose();
            }
            if (mTextureHelper != null) {
                mTextureHelper.dispose();
            }
            if (mEglBase != null) {
                mEglBase.release();
            }
        } catch (Throwable e) {
            GetscreenJNI.logger(GetscreenJNI.LOG_WARNING, TAG, "capture stop: " + e);
        }
        mCapturer = null;
        mTextureHelper = null;
        mEglBase = null;
    }

    /** A captured frame reaches the agent only while the app in front may be shown. */
    void onFrame(VideoFrame frame) {
        if (mProtector == null || mProtector.isAllowed(InputService.getForegroundPackage())) {
            GetscreenJNI.onFrameCaptured(frame.getBuffer());
        } else {
            GetscreenJNI.onFrameFailed();
        }
    }

    public int getStatus() {
        return GetscreenJNI.getStatus();
    }

    public String getUrl() {
        return GetscreenJNI.getUrl();
    }

    public String getLogin() {
        return GetscreenJNI.getLogin();
    }

    public String getName() {
        return GetscreenJNI.getName();
    }

    public boolean isOneTime() {
        return GetscreenJNI.isOneTime();
    }

    public boolean isFileDownload() {
        return GetscreenJNI.isFileDownload();
    }

    public boolean isConfirmation() {
        return GetscreenJNI.isConfirmation();
    }

    public boolean isLockSettings() {
        return GetscreenJNI.isLockSettings();
    }

    public boolean isOnlyView() {
        return GetscreenJNI.isOnlyView();
    }

    public String getContactLink() {
        return GetscreenJNI.getContactLink();
    }

    public String getDeviceID() {
        return GetscreenJNI.getDeviceId();
    }

    public GetscreenSession getActiveSession() {
        return GetscreenJNI.getActiveSession();
    }

    /** The agent's sessions in its order; the one that starts with the active session is it. */
    public List<GetscreenSession> getSessions(GetscreenSession active) {
        List<GetscreenSession> sessions = new ArrayList<>();
        for (GetscreenSession s = GetscreenJNI.getSession(0); s != null; s = GetscreenJNI.getSession(sessions.size())) {
            sessions.add(active != null && s.start == active.start ? active : s);
        }
        return sessions;
    }

    public boolean isInputEnabled() {
        return InputService.checkEnabled();
    }

    public boolean isAddonWorking() {
        return !GetscreenUtils.isUseAddon();
    }

    public boolean isPermissionGrantCapture() {
        return mProjectionData != null;
    }

    public boolean isPermissionGrantInput() {
        return InputService.checkEnabled();
    }

    public boolean isPermissionGrantStorage() {
        return StorageRequestActivity.isGranted(this);
    }

    public boolean isPermissionGrantSAW() {
        return SAWRequestActivity.isGranted(this);
    }
}
