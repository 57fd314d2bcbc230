/*
 * Asks the system for screen capture consent through MediaProjectionManager and passes the result
 * code and data intent to MainService as extras of ACTION_MEDIA_PROJECTION_RESULT. A static flag
 * is false while the system dialog is open, so a second launch during that time does nothing;
 * reporting the result sets it back to true.
 */
package me.getscreen.agent.request;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.MainService;

public class MediaProjectionRequestActivity extends AppCompatActivity {

    private static final int REQUEST_CODE = 1001;

    /**
     * Shared by all instances and cleared only once the capture intent has been started.
     */
    private static boolean mSingleton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetscreenUtils.setupOrientation(this);

        if (mSingleton) {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // If creating or starting the capture intent throws, RESULT_CANCELED is reported with
            // null data.
            try {
                Intent intent = projectionManager.createScreenCaptureIntent();
                startActivityForResult(intent, REQUEST_CODE);
                mSingleton = false;
                return;
            } catch (Exception e) {}

            postResultAndFinish(RESULT_CANCELED, null);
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
            // Both the granted and the cancelled result codes are forwarded unchanged.
            postResultAndFinish(resultCode, data);
        }
    }

    private void postResultAndFinish(int resultCode, Intent data) {
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_MEDIA_PROJECTION_RESULT");
        intent.putExtra("ACTION_MEDIA_PROJECTION_EXTRA_CODE", resultCode);
        // The data is null on the failure path and may be null when the user cancels.
        intent.putExtra("ACTION_MEDIA_PROJECTION_EXTRA_DATA", data);
        startService(intent);
        finish();
        mSingleton = true;
    }
}
