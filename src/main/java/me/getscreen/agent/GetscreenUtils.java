package me.getscreen.agent;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the service, the screens and the request activities.
 */
public final class GetscreenUtils {

    /**
     * Largest font scale the app screens follow; larger system settings are clamped to it.
     */
    private static final float MAX_FONT_SCALE = 1.3f;

    /**
     * MIUI app-op that guards starting activities from the background.
     */
    private static final int OP_BACKGROUND_START_ACTIVITY_XIAOMI = 10021;

    private GetscreenUtils() {
    }

    /**
     * Uses the active network's capabilities from API 23 and the deprecated network info before.
     * A null context or missing manager counts as not connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        return true;
                    }
                }
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Elapsed time as H:MM:SS. A running session (end 0) is measured up to now. Hours are not
     * wrapped, and a negative span shows as 0:00:00.
     */
    public static String formatDuration(GetscreenSession s) {
        if (s == null) {
            return "";
        }
        long end = s.end != 0 ? s.end : System.currentTimeMillis();
        long seconds = Math.max(0, end - s.start) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static String formatDate(long start) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(start));
    }

    /**
     * "browser, city", leaving out an empty part.
     */
    public static String formatSource(GetscreenSession s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (s.browser != null && !s.browser.isEmpty()) {
            sb.append(s.browser);
        }
        if (s.city != null && !s.city.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s.city);
        }
        return sb.toString();
    }

    /**
     * Start and end time of day. While the session runs only the start and the dash are shown.
     */
    public static String formatTimeFromTo(GetscreenSession s) {
        if (s == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String from = format.format(new Date(s.start));
        if (s.end == 0) {
            return from + " \u2013";
        }
        return from + " \u2013 " + format.format(new Date(s.end));
    }

    public static boolean isUseAddon() {
        return BuildConfig.USE_ADDON;
    }

    public static boolean isTelevision(Context context) {
        if (context == null) {
            return false;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * True below API 23, where there is no battery optimization, and when it cannot be checked.
     */
    public static boolean checkIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return true;
        }
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * The system list of battery optimization exemptions. The caller starts it.
     */
    public static Intent requestChangeBatteryOptimizations(Activity activity) {
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }

    /**
     * Known autostart settings screens by lower-case manufacturer; null for any other maker.
     */
    private static ComponentName getAutoStartComponent() {
        switch (getManufacturer()) {
            case "xiaomi":
                return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            case "huawei":
                return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            case "oppo":
                return new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            case "vivo":
                return new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            default:
                return null;
        }
    }

    /**
     * Whether this device's maker has a known autostart screen. With show and a context the screen
     * is also opened, and false is returned if it could not be started.
     */
    public static boolean showAutoStartManagement(Context context, boolean show) {
        ComponentName component = getAutoStartComponent();
        if (component == null) {
            return false;
        }
        if (show && context != null) {
            try {
                Intent intent = new Intent();
                intent.setComponent(component);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Offers the log file to a share target through the app's FileProvider. A missing file is
     * ignored.
     */
    public static void sendLogs(Activity activity, String path) {
        if (activity == null || path == null) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {
        }
    }

    /**
     * Phone-sized screens are locked to portrait. Tablets and televisions keep the default. The
     * system refuses an orientation for translucent activities on some versions, which is ignored.
     */
    public static void setupOrientation(Activity activity) {
        if (activity == null || isTelevision(activity)) {
            return;
        }
        try {
            if (activity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clamps the font scale to MAX_FONT_SCALE. The base context is returned as is when no clamping
     * is needed.
     */
    public static Context prepareBaseContext(Context base) {
        if (base == null) {
            return null;
        }
        Resources resources = base.getResources();
        if (resources == null || resources.getConfiguration().fontScale <= MAX_FONT_SCALE) {
            return base;
        }
        Configuration config = new Configuration(resources.getConfiguration());
        config.fontScale = MAX_FONT_SCALE;
        return base.createConfigurationContext(config);
    }

    /**
     * Only Xiaomi restricts background activity starts with its own app-op. Anything that cannot
     * be checked counts as allowed.
     */
    public static boolean checkCanBackgroundStartXiaomi(Context context) {
        if (!isXiaomi() || context == null) {
            return true;
        }
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object mode = method.invoke(ops, OP_BACKGROUND_START_ACTIVITY_XIAOMI, android.os.Process.myUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The MIUI permission editor for packageName, or null on other makers.
     */
    public static Intent requestCanBackgroundStartXiaomi(Activity activity, String packageName) {
        if (!isXiaomi()) {
            return null;
        }
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", packageName);
        return intent;
    }

    private static String getManufacturer() {
        return Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase(Locale.ROOT) : "";
    }

    private static boolean isXiaomi() {
        return "xiaomi".equals(getManufacturer());
    }
}
