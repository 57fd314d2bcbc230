/*
 * Static bridge to the native library "getscreen-lib", which the static initializer loads the
 * first time the class is used, so any call before that load can fail. Every method is native, so
 * the agent's state, configuration and sessions live in native code, and Java reads them through
 * these getters and changes them through these setters. The int constants are shared codes:
 * GetscreenModel compares the APP_STATUS values against status events and uses APP_STATUS_UNKNOWN
 * as its starting status.
 */
package me.getscreen.agent;

import org.webrtc.VideoFrame;

public final class GetscreenJNI {

    /**
     * Request kinds. Their names match the request parameter of confirmResponse.
     */
    public static final int REQUEST_CONNECT = 0;
    public static final int REQUEST_DOWNLOAD = 1;

    /**
     * Outcome codes. They continue the numbering after the request kinds rather than restarting at
     * 0, so no value is both a request and an outcome.
     */
    public static final int CONFIRM_ACCEPT = 2;
    public static final int CONFIRM_DECLINE = 3;
    public static final int CONFIRM_TIMEOUT = 4;

    /**
     * Agent states. GetscreenModel looks up the active session only when the reported status
     * equals APP_STATUS_ACTIVE and clears it for every other value.
     */
    public static final int APP_STATUS_UNKNOWN = 0;
    public static final int APP_STATUS_STOP = 1;
    public static final int APP_STATUS_RUNNING = 2;
    public static final int APP_STATUS_CONNECTING = 3;
    public static final int APP_STATUS_CONNECT = 4;
    public static final int APP_STATUS_ACTIVE = 5;
    public static final int APP_STATUS_CLOSE = 6;
    public static final int GUI_NOTIFY_DOWNLOAD = 0;
    public static final int GUI_NOTIFY_UPLOAD = 1;

    /**
     * Severity codes whose names match the level parameter of logger.
     */
    public static final int LOG_ERROR = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_WARNING = 2;
    public static final int LOG_DEBUG = 3;

    static {
        // this is used to load the 'getscreen-lib' library on application startup.
        System.loadLibrary("getscreen-lib");
    }

    public static native boolean initializeAgent(String server, String idx);

    public static native void parseConfig(String config);

    public static native void shutdownAgent();

    public static native void logger(int level, String tag, String message);

    public static native String getLoggerPath();

    public static native int getStatus();

    public static native void login(String name);

    public static native void logout();

    public static native void stopSession();

    public static native void confirmResponse(int request, int result);

    public static native void setName(String name);

    public static native void setConfirmation(boolean confirmation);

    public static native boolean isConfirmation();

    public static native void setOneTime(boolean oneTime);

    public static native boolean isOneTime();

    public static native void setFileDownload(boolean fileDownload);

    public static native boolean isFileDownload();

    public static native String getName();

    public static native String getDeviceId();

    public static native String getContactLink();

    public static native boolean isLockSettings();

    public static native void setOnlyView(boolean onlyView);

    public static native boolean isOnlyView();

    public static native String getServer();

    public static native void changeServer(String url);

    public static native boolean isCustomServer();

    public static native void initServer(String server);

    public static native void notifyConfiguration();

    public static native void notifyClipboard(String text);

    /**
     * Returns a GetscreenEvent. GetscreenModel.doUpdateEvent dispatches on its cmd field and, for
     * status events, reads its value field.
     */
    public static native GetscreenEvent getEvent();

    public static native GetscreenSession getActiveSession();

    public static native GetscreenSession getSession(int id);

    public static native String getLogin();

    public static native String getUrl();

    public static native void sendAnalyticsDefender(String buildHost);

    /**
     * Takes a WebRTC frame buffer. onFrameFailed is its counterpart when no frame could be
     * produced.
     */
    public static native void onFrameCaptured(VideoFrame.Buffer frame);

    public static native void onFrameFailed();
}
