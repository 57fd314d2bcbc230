/*
 * Keeps one boolean preference in the default shared preferences and, when the boot-completed
 * broadcast arrives, starts MainService in the foreground only if that preference is true.
 * setAutostart writes the value, isAutostart reads it, and onReceive checks the action before it
 * reads the preference.
 */
package me.getscreen.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

/**
 * Starts MainService after boot when autostart is switched on in settings.
 */
public class OnBootReceiver extends BroadcastReceiver {

    private static final String PREFS_KEY_SETTINGS_AUTOSTART = "settings_autostart";

    /**
     * Returns false for a null context, a missing preferences object, an unset key or any
     * exception, so autostart is off unless true has been stored.
     */
    public static boolean isAutostart(Context context) {
        if (context != null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    return prefs.getBoolean(PREFS_KEY_SETTINGS_AUTOSTART, false);
                }
            } catch (Exception e) {}
        }
        return false;
    }

    /**
     * A null context or any exception leaves the stored value unchanged. apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public static void setAutostart(Context context, boolean autostart) {
        if (context != null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(PREFS_KEY_SETTINGS_AUTOSTART, autostart);
                    editor.apply();
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other broadcast action is ignored, even with autostart on.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && isAutostart(context)) {
            // A refused foreground start must not crash the receiver.
            try {
                ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
            } catch (Exception e) {}
        }
    }
}
