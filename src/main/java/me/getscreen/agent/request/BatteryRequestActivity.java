package me.getscreen.agent.request;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.R;

/**
 * Asks the system to exempt the app from battery optimization. No result is sent to MainService;
 * the settings screen polls the state itself.
 */
public class BatteryRequestActivity extends AppCompatActivity {

    private static final int REQUEST_CODE = 1001;

    /**
     * Static guard that is false while the system prompt is open, so a recreated activity does not
     * launch a second prompt.
     */
    private static boolean mSingleton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetscreenUtils.setupOrientation(this);

        if (mSingleton) {
            if (!GetscreenUtils.checkIgnoringBatteryOptimizations(this)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE);
                    mSingleton = false;
                    return;
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.cannot_open_battery, Toast.LENGTH_LONG).show();
                }
            }
            finishAndRearm();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            finishAndRearm();
        }
    }

    private void finishAndRearm() {
        finish();
        mSingleton = true;
    }
}
