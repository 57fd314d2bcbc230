/*
 * Asks the user to turn on the accessibility-based InputService and then reports back to
 * MainService with an ACTION_INPUT_RESULT service intent. On a television only an information
 * dialog is shown; on other devices the user can open the accessibility settings, and the check is
 * repeated when that screen returns. A static flag stops a second launch from showing another
 * dialog while the settings screen is open, and postResultAndFinish clears the flag again.
 */
package me.getscreen.agent.request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.InputService;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;

public class InputRequestActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult to recognise the return from the accessibility settings.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * Shared by all instances: it is false while the settings screen is pending, so a new instance
     * created then shows nothing; postResultAndFinish sets it back to true.
     */
    private static boolean mSingleton = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetscreenUtils.setupOrientation(this);

        if (mSingleton) {
            // When the service is already enabled, no dialog appears and the result is reported at
            // once.
            if (!InputService.checkEnabled()) {
                if (GetscreenUtils.isTelevision(this)) {
                    // The television dialog has a single neutral button and cannot be dismissed,
                    // so the only way out reports the result.
                    new MaterialAlertDialogBuilder(this).setCancelable(false).setTitle(R.string.input_a11y_title).setMessage(getString(R.string.input_a11y_msg_tv, "Remote Helper")).setNeutralButton(R.string.got_it, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postResultAndFinish(false);
                        }
                    }).show();
                } else {
                    new MaterialAlertDialogBuilder(this).setCancelable(false).setTitle(R.string.input_a11y_title).setMessage(getString(R.string.input_a11y_msg, "Remote Helper")).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            // If no settings screen resolves, or starting it throws, a toast is
                            // shown and the result is reported instead.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                try {
                                    startActivityForResult(intent, REQUEST_CODE);
                                    // The flag is cleared only after the settings screen actually
                                    // started.
                                    mSingleton = false;
                                    return;
                                } catch (Exception e) {}
                            }
                            Toast.makeText(getApplicationContext(), R.string.input_a11y_act_not_found_msg, Toast.LENGTH_LONG).show();
                            postResultAndFinish(false);
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            postResultAndFinish(false);
                        }
                    }).show();
                }
            } else {
                postResultAndFinish(true);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by prepareBaseContext before it is attached to this
        // activity.
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // The service state is checked again after returning, whatever the result code is.
            postResultAndFinish(InputService.checkEnabled());
        }
    }

    private void postResultAndFinish(boolean hasPermission) {
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_INPUT_RESULT");
        startService(intent);
        finish();
        // Reset after finish so that the next launch can show the dialog again.
        mSingleton = true;
    }
}
