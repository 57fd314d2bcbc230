package me.getscreen.agent.stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.getscreen.agent.GetscreenEvent;
import me.getscreen.agent.GetscreenJNI;
import me.getscreen.agent.GetscreenSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.webrtc.VideoFrame;

/**
 * Stand-in for the native library getscreen-lib (the agent engine and its server), which can't be
 * had here. Registered in robolectric.properties as a shadow of GetscreenJNI: it keeps the agent's
 * state in Java, queues the events the real agent would send, and offers a few public static calls
 * that stand for the remote side (a viewer connects, asks to download, leaves; the account locks
 * the settings).
 */
@Implements(GetscreenJNI.class)
public class ShadowGetscreenJNI {

    private static final ArrayDeque<GetscreenEvent> events = new ArrayDeque<>();
    private static final List<GetscreenSession> sessions = new ArrayList<>();
    private static int status;
    private static String defaultServer;
    private static String server;
    private static boolean customServer;
    private static String deviceId;
    private static String name;
    private static String login;
    private static String contactLink;
    private static String config;
    private static String clipboard;
    private static boolean oneTime;
    private static boolean fileDownload;
    private static boolean confirmation;
    private static boolean onlyView;
    private static boolean lockSettings;
    private static GetscreenSession active;
    private static GetscreenSession pending;
    private static int downloadResponse;
    private static int framesCaptured;
    private static int framesFailed;
    private static int configurationChanges;

    static {
        reset();
    }

    @Resetter
    public static synchronized void reset() {
        events.clear();
        sessions.clear();
        status = GetscreenJNI.APP_STATUS_UNKNOWN;
        defaultServer = server = null;
        customServer = false;
        deviceId = null;
        name = "";
        login = "";
        contactLink = "";
        config = null;
        clipboard = null;
        oneTime = true;
        fileDownload = true;
        confirmation = false;
        onlyView = false;
        lockSettings = false;
        active = pending = null;
        downloadResponse = -1;
        framesCaptured = framesFailed = configurationChanges = 0;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("getscreen-lib") is skipped: this class stands for the library.
    }

    private static void queue(int cmd, int value) {
        events.add(new GetscreenEvent(cmd, value));
    }

    private static void setStatus(int value) {
        status = value;
        queue(GetscreenEvent.GUI_IN_STATUS, value);
    }

    /** Reconnects to the current server: RUNNING (first start only), CONNECTING, CONNECT. */
    private static void connect() {
        if (status < GetscreenJNI.APP_STATUS_RUNNING || status == GetscreenJNI.APP_STATUS_CLOSE) {
            setStatus(GetscreenJNI.APP_STATUS_RUNNING);
        }
        setStatus(GetscreenJNI.APP_STATUS_CONNECTING);
        setStatus(GetscreenJNI.APP_STATUS_CONNECT);
        queue(GetscreenEvent.GUI_IN_URL, 0);
        queue(GetscreenEvent.GUI_IN_DEVICE_ID, 0);
    }

    @Implementation
    protected static synchronized boolean initializeAgent(String server, String idx) {
        defaultServer = server;
        if (ShadowGetscreenJNI.server == null) {
            ShadowGetscreenJNI.server = server;
        }
        deviceId = idx != null && !idx.isEmpty() ? idx
                : String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L));
        connect();
        queue(GetscreenEvent.GUI_IN_NAME, 0);
        queue(oneTime ? GetscreenEvent.GUI_IN_ONETIME_ON : GetscreenEvent.GUI_IN_ONETIME_OFF, 0);
        return true;
    }

    @Implementation
    protected static synchronized void initServer(String url) {
        server = url;
        customServer = true;
    }

    @Implementation
    protected static synchronized void changeServer(String url) {
        customServer = url != null && !url.isEmpty();
        server = customServer ? url : defaultServer;
        if (status >= GetscreenJNI.APP_STATUS_RUNNING) {
            connect();
        }
    }

    @Implementation
    protected static synchronized String getServer() {
        return server != null ? server : "";
    }

    @Implementation
    protected static synchronized boolean isCustomServer() {
        return customServer;
    }

    @Implementation
    protected static synchronized void shutdownAgent() {
        events.clear();
        status = GetscreenJNI.APP_STATUS_STOP;
        active = pending = null;
    }

    @Implementation
    protected static synchronized int getStatus() {
        return status;
    }

    @Implementation
    protected static synchronized GetscreenEvent getEvent() {
        return events.poll();
    }

    @Implementation
    protected static synchronized String getUrl() {
        if (status < GetscreenJNI.APP_STATUS_CONNECT || server == null) {
            return "";
        }
        return "https://" + server + "/" + deviceId;
    }

    @Implementation
    protected static synchronized String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }

    @Implementation
    protected static void parseConfig(String text) {
        config = text;
    }

    /** The last config command that reached the agent. */
    public static synchronized String getConfig() {
        return config;
    }

    @Implementation
    protected static synchronized void logger(int level, String tag, String message) {
        try (FileWriter writer = new FileWriter(getLoggerPath(), true)) {
            writer.write(level + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            // a log line that can't be written is dropped, as a full disk would drop it
        }
    }

    @Implementation
    protected static String getLoggerPath() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "agent.log").getPath();
    }

    @Implementation
    protected static synchronized void login(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            queue(GetscreenEvent.GUI_IN_AUTH_ERROR, 0);
            return;
        }
        login = email;
        contactLink = "https://" + server + "/contact/" + deviceId;
        queue(GetscreenEvent.GUI_IN_AUTH, 1);
        queue(GetscreenEvent.GUI_IN_CONTACT_LINK, 0);
    }

    @Implementation
    protected static synchronized void logout() {
        login = "";
        contactLink = "";
        queue(GetscreenEvent.GUI_IN_AUTH, 0);
        queue(GetscreenEvent.GUI_IN_CONTACT_LINK, 0);
    }

    @Implementation
    protected static synchronized String getLogin() {
        return login;
    }

    @Implementation
    protected static synchronized String getContactLink() {
        return contactLink;
    }

    @Implementation
    protected static synchronized void setName(String value) {
        name = value != null ? value : "";
        queue(GetscreenEvent.GUI_IN_NAME, 0);
    }

    @Implementation
    protected static synchronized String getName() {
        return name;
    }

    @Implementation
    protected static synchronized void setOneTime(boolean value) {
        oneTime = value;
        queue(value ? GetscreenEvent.GUI_IN_ONETIME_ON : GetscreenEvent.GUI_IN_ONETIME_OFF, 0);
    }

    @Implementation
    protected static synchronized boolean isOneTime() {
        return oneTime;
    }

    @Implementation
    protected static synchronized void setFileDownload(boolean value) {
        fileDownload = value;
        queue(value ? GetscreenEvent.GUI_IN_FILE_TRANSFER_ON : GetscreenEvent.GUI_IN_FILE_TRANSFER_OFF, 0);
    }

    @Implementation
    protected static synchronized boolean isFileDownload() {
        return fileDownload;
    }

    @Implementation
    protected static synchronized void setConfirmation(boolean value) {
        confirmation = value;
        queue(value ? GetscreenEvent.GUI_IN_CONNECT_CONFIRM_ON : GetscreenEvent.GUI_IN_CONNECT_CONFIRM_OFF, 0);
    }

    @Implementation
    protected static synchronized boolean isConfirmation() {
        return confirmation;
    }

    @Implementation
    protected static synchronized void setOnlyView(boolean value) {
        onlyView = value;
        queue(value ? GetscreenEvent.GUI_IN_VIEW_ON : GetscreenEvent.GUI_IN_VIEW_OFF, 0);
    }

    @Implementation
    protected static synchronized boolean isOnlyView() {
        return onlyView;
    }

    @Implementation
    protected static synchronized boolean isLockSettings() {
        return lockSettings;
    }

    @Implementation
    protected static synchronized GetscreenSession getActiveSession() {
        return active;
    }

    @Implementation
    protected static synchronized GetscreenSession getSession(int id) {
        return id >= 0 && id < sessions.size() ? sessions.get(id) : null;
    }

    private static void activate(GetscreenSession session) {
        active = session;
        setStatus(GetscreenJNI.APP_STATUS_ACTIVE);
        queue(GetscreenEvent.GUI_IN_SESSION, 0);
    }

    private static void endActive() {
        active.end = System.currentTimeMillis();
        active = null;
        setStatus(GetscreenJNI.APP_STATUS_CONNECT);
        queue(GetscreenEvent.GUI_IN_SESSION, 0);
    }

    @Implementation
    protected static synchronized void stopSession() {
        if (active != null) {
            endActive();
        }
    }

    @Implementation
    protected static synchronized void confirmResponse(int request, int result) {
        if (request == GetscreenJNI.REQUEST_CONNECT && pending != null) {
            GetscreenSession session = pending;
            pending = null;
            if (result == GetscreenJNI.CONFIRM_ACCEPT) {
                activate(session);
            } else {
                sessions.remove(session);
                queue(GetscreenEvent.GUI_IN_SESSION, 0);
            }
        } else if (request == GetscreenJNI.REQUEST_DOWNLOAD) {
            downloadResponse = result;
        }
    }

    /** The answer to the last download request, or -1 when none came. */
    public static synchronized int getDownloadResponse() {
        return downloadResponse;
    }

    @Implementation
    protected static synchronized void notifyConfiguration() {
        configurationChanges++;
    }

    public static synchronized int getConfigurationChanges() {
        return configurationChanges;
    }

    @Implementation
    protected static synchronized void notifyClipboard(String text) {
        clipboard = text;
    }

    /** The clipboard text the agent was last told of. */
    public static synchronized String getClipboard() {
        return clipboard;
    }

    @Implementation
    protected static void sendAnalyticsDefender(String buildHost) {
    }

    @Implementation
    protected static synchronized void onFrameCaptured(VideoFrame.Buffer frame) {
        if (frame != null) {
            framesCaptured++;
        }
    }

    @Implementation
    protected static synchronized void onFrameFailed() {
        framesFailed++;
    }

    public static synchronized int getFramesCaptured() {
        return framesCaptured;
    }

    public static synchronized int getFramesFailed() {
        return framesFailed;
    }

    // The remote side: what a viewer or the account does.

    /** A viewer connects: a confirmation request while confirmation is on, else a session. */
    public static synchronized void viewerConnects(String browser, String city, String ip) {
        GetscreenSession session = new GetscreenSession();
        session.browser = browser;
        session.city = city;
        session.ip = ip;
        session.start = System.currentTimeMillis();
        sessions.add(session);
        if (confirmation) {
            pending = session;
            queue(GetscreenEvent.GUI_IN_CONFIRM_REQUEST, GetscreenJNI.REQUEST_CONNECT);
        } else {
            activate(session);
        }
    }

    /** The connected viewer asks to download a file. */
    public static synchronized void viewerRequestsDownload() {
        downloadResponse = -1;
        queue(GetscreenEvent.GUI_IN_CONFIRM_REQUEST, GetscreenJNI.REQUEST_DOWNLOAD);
    }

    /** The viewer leaves: a waiting request is withdrawn, an active session ends. */
    public static synchronized void viewerLeaves() {
        if (pending != null) {
            sessions.remove(pending);
            pending = null;
            queue(GetscreenEvent.GUI_IN_CANCEL_CONFIRM, 0);
        }
        if (active != null) {
            endActive();
        }
    }

    /** The account locks or unlocks this device's settings. */
    public static synchronized void lockSettings(boolean lock) {
        lockSettings = lock;
        queue(GetscreenEvent.GUI_IN_LOCK_SETTINGS, 0);
    }
}
