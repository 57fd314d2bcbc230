package me.getscreen.agent;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility service of the agent. While it is connected, window-state events tell which
 * package is in front.
 */
public class InputService extends AccessibilityService {

    private static volatile InputService mInstance;
    private static volatile String mForegroundPackage;

    /**
     * True while the service is connected.
     */
    public static boolean checkEnabled() {
        return mInstance != null;
    }

    /**
     * Package of the last window brought to front, or null while unknown or the service is not
     * running.
     */
    public static String getForegroundPackage() {
        return mForegroundPackage;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mInstance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        clearInstance();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        clearInstance();
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            if (packageName != null) {
                mForegroundPackage = packageName.toString();
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    /**
     * Only this instance clears the state, so a stale instance cannot clear a newer one.
     */
    private void clearInstance() {
        if (mInstance == this) {
            mInstance = null;
            mForegroundPackage = null;
        }
    }
}
