/*
 * Requests storage access: the runtime WRITE_EXTERNAL_STORAGE permission on API 23 through 31, and
 * all-files access on API 30 and above. The flow goes from a dialog to the runtime permission
 * request, then to the app details settings when nothing was granted and no rationale applies,
 * then to the all-files settings screen, and finally reports ACTION_STORAGE_RESULT to MainService.
 * Each step that starts another screen returns and continues in onRequestPermissionsResult or
 * onActivityResult, routed by its own request code. A static flag, cleared while a screen is
 * pending, stops a second launch from starting the flow again.
 */
package me.getscreen.agent.request;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import me.getscreen.agent.GetscreenUtils;
import me.getscreen.agent.MainService;
import me.getscreen.agent.R;

public class StorageRequestActivity extends AppCompatActivity {

    /**
     * The three codes route the results of the runtime request, the all-files screen and the app
     * details screen.
     */
    private static final int REQUEST_CODE = 1001;
    private static final int REQUEST_CODE_MANAGER = 1002;
    private static final int REQUEST_CODE_SETTINGS = 1003;

    /**
     * Shared by all instances; false while a permission request or a settings screen is pending.
     */
    private static boolean mSingleton = true;

    /**
     * True only when every check passes; the three media checks return true as written, so the
     * write and all-files checks decide the outcome.
     */
    public static boolean isGranted(Context context) {
        return isGrantedWriteExternal(context) && isGrantedStorageManager()
                && isGrantedMediaImages(context)
                && isGrantedMediaVideo(context)
                && isGrantedMediaAudio(context);
    }

    private static boolean isGrantedWriteExternal(Context context) {
        // Checked only from M up to below S_V2 (API 23 to 31); in that range a null context fails,
        // and outside it the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
            if (context != null) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    return false;
            } else
                return false;
        }
        return true;
    }

    private static boolean isGrantedMediaImages(Context context) {
        return true;
    }

    private static boolean isGrantedMediaVideo(Context context) {
        return true;
    }

    private static boolean isGrantedMediaAudio(Context context) {
        return true;
    }

    private static boolean isGrantedStorageManager() {
        // All-files access exists from API 30 (R); below that it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Environment.isExternalStorageManager();
        else
            return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GetscreenUtils.setupOrientation(this);

        if (mSingleton) {
            if (!isGranted(this)) {
                new MaterialAlertDialogBuilder(this).setCancelable(false).setTitle(R.string.write_storage_title).setMessage(getString(R.string.write_storage_msg, "Remote Helper")).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Sized for the four permissions that could be added.
                            List<String> permissions = new ArrayList<>(4);
                            if (!isGrantedWriteExternal(StorageRequestActivity.this))
                                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (!isGrantedMediaImages(StorageRequestActivity.this))
                                permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                            if (!isGrantedMediaVideo(StorageRequestActivity.this))
                                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                            if (!isGrantedMediaAudio(StorageRequestActivity.this))
                                permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                            // Runtime permissions are requested first; the all-files screen is
                            // tried here only when nothing needs a runtime request.
                            if (permissions.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
                                mSingleton = false;
                                return;
                            } else if (!isGrantedStorageManager() && showAllFilesAccessPermission()) {
                                return;
                            }
                        } catch (Exception e) {}

                        // Also reached after any exception while building or sending the request.
                        postResultAndFinish(false);
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postResultAndFinish(false);
                    }
                }).show();
            } else {
                postResultAndFinish(true);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(GetscreenUtils.prepareBaseContext(base));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE) {

            // true when no permission was granted, also for an empty result
            boolean noneGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    noneGranted = false;
                    break;
                }
            }

            // Set when at least one of the requested permissions reports that a rationale should
            // be shown.
            boolean showRationale = false;

            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    showRationale = true;
            }

            // When nothing was granted (this includes an empty result) and no rationale applies,
            // the app details screen is opened, and its return arrives under
            // REQUEST_CODE_SETTINGS.
            if (noneGranted && !showRationale && showApplicationSettings()) {
                return;
            }

            // Next step: all-files access on API 30 and above if it is still missing.
            if (!isGrantedStorageManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && showAllFilesAccessPermission()) {
                return;
            }

            // Reached when no further screen started; the result passed in is not written into the
            // intent.
            postResultAndFinish(isGranted(this));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the app details screen leads into the same all-files step as after the
        // runtime request.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (!isGrantedStorageManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && showAllFilesAccessPermission()) {
                return;
            }

            postResultAndFinish(isGranted(this));
        }

        // Returning from the all-files screen ends the flow with the final report.
        if (requestCode == REQUEST_CODE_MANAGER) {
            postResultAndFinish(isGranted(this));
        }
    }

    private void postResultAndFinish(boolean res) {
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("ACTION_STORAGE_RESULT");
        startService(intent);
        finish();
        mSingleton = true;
    }

    /**
     * Returns true when the screen started, telling the caller to stop and wait for
     * onActivityResult.
     */
    private boolean showApplicationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
            mSingleton = false;
            return true;
        } catch (Exception e) {}

        return false;
    }

    private boolean showAllFilesAccessPermission() {
        // Below API 30 this returns false without starting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_MANAGER);
                mSingleton = false;
                return true;
            } catch (Exception e) {}
        }

        return false;
    }
}
