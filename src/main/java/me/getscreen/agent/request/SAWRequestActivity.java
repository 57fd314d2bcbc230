/*
 * Requests the overlay permission and a device-specific background-start permission obtained
 * through GetscreenUtils, opening their settings screens one after the other, then reports
 * ACTION_SYSTEM_ALERT_RESULT to MainService. A static flag is false while a settings screen is
 * pending, so a second launch shows nothing. Each path through the dialog or the settings chain
 * ends in postResultAndFinish, which resets the flag.
 */
package me.getscreen.agent.request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;

public class SAWRequestActivity extends AppCompatActivity {

    private static final int REQUEST_CODE = 1001;
    /**
     * A separate code lets onActivityResult tell the vendor screen's return, which ends the chain,
     * from the overlay screen's return.
     */
    private static final int REQUEST_CODE_XIAOMI = 1002;
    private static boolean mSingleton = true;

    /**
     * Below API 23, or with a null context, this returns true without any check; otherwise both
     * the overlay and the background-start checks must pass.
     */
    public static boolean isGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context == null ||
                (Settings.canDrawOverlays(context) && GetscreenUtils.checkCanBackgroundStartXiaomi(context)
                );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetscreenUtils.setupOrientation(this);

        if (mSingleton) {
            if (!isGranted(this)) {
                new MaterialAlertDialogBuilder(this).setCancelable(false).setTitle(R.string.system_alert_title).setMessage(getString(R.string.system_alert_msg, "Remote Helper")).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        // The overlay screen opens only when the overlay is missing, and the
                        // package URI points it at this app's own entry.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(SAWRequestActivity.this)) {
                            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            try {
                                startActivityForResult(intent, REQUEST_CODE);
                                mSingleton = false;
                                return;
                            } catch (Exception e) {
                            }
                        }

                        // Reached when the overlay is already granted or its screen failed to
                        // open; a null intent means there is no such screen to show.
                        intent = GetscreenUtils.requestCanBackgroundStartXiaomi(SAWRequestActivity.this, getPackageName());
                        if (intent != null) {
                            try {
                                startActivityForResult(intent, REQUEST_CODE_XIAOMI);
                                mSingleton = false;
                                return;
                            } catch (Exception e) {
                            }
                        }

                        // Neither screen could be started, so the result is reported straight
                        // away.
                        postResultAndFinish();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postResultAndFinish();
                    }
                }).show();
            } else {
                postResultAndFinish();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the overlay screen returns, the vendor screen is tried next; after the vendor
        // screen returns, the result is reported without checking the permissions again.
        if (requestCode == REQUEST_CODE || requestCode == REQUEST_CODE_XIAOMI) {
            if (requestCode == REQUEST_CODE) {
                Intent intent = GetscreenUtils.requestCanBackgroundStartXiaomi(SAWRequestActivity.this, getPackageName());
                if (intent != null) {
                    try {
                        startActivityForResult(intent, REQUEST_CODE_XIAOMI);
                        mSingleton = false;
                        return;
                    } catch (Exception e) {
                    }
                }
            }
            postResultAndFinish();
        }
    }

    private void postResultAndFinish() {
        // The intent carries no grant status, so the service has to check the permissions itself.
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_SYSTEM_ALERT_RESULT");
        startService(intent);
        finish();
        mSingleton = true;
    }
}
