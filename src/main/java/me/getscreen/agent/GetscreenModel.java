/*
 * Holds the agent state the screens observe, as LiveData fields that are updated with setValue, so
 * each update method must run on the main thread. doRefresh pulls a full snapshot from
 * MainService, doUpdateEvent changes only the fields a single GetscreenEvent affects, and
 * doRefreshControl re-derives just the control flag. doRefreshWarning picks at most one warning
 * per throttle period, and getQR renders the current URL into a cached QR bitmap.
 */
package me.getscreen.agent;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetscreenModel extends ViewModel {

    public static final int WARNING_NONE = 0;
    public static final int WARNING_INTERNET = 1;
    public static final int WARNING_GRANT_CAPTURE = 2;
    public static final int WARNING_GRANT_INPUT = 3;
    public static final int WARNING_GRANT_STORAGE = 4;
    public static final int WARNING_GRANT_SAW = 5;
    public static final int WARNING_INSTALL_ADDON = 6;

    /**
     * Throttle intervals for doRefreshWarning, in SystemClock.uptimeMillis units. The long
     * interval applies only after the add-on warning.
     */
    public static final int WARNING_PERIOD = 1000; // 1 sec
    public static final int WARNING_PERIOD_LONG = 5000; // 5 sec

    // Subscribed to
    private final MutableLiveData<Integer> mStatus;
    private final MutableLiveData<String> mUrl;
    private final MutableLiveData<String> mLogin;
    private final MutableLiveData<Boolean> mLoginError;
    private final MutableLiveData<String> mName;
    private final MutableLiveData<Boolean> mControl;
    private final MutableLiveData<Boolean> mOneTime;
    private final MutableLiveData<Boolean> mFileDownload;
    private final MutableLiveData<Boolean> mConfirmation;
    private final MutableLiveData<Boolean> mLockSettings;
    private final MutableLiveData<String> mDeviceId;
    private final MutableLiveData<String> mContactLink;
    private final MutableLiveData<GetscreenSession> mSession;
    private final MutableLiveData<List<GetscreenSession>> mSessions;
    private final MutableLiveData<Integer> mWarning;
    /**
     * Cache for getQR. mUrlQR is the URL that mBitmap encodes, and the pair is replaced together
     * only after a successful encode.
     */
    private Bitmap mBitmap;
    private String mUrlQR;
    /**
     * Uptime before which doRefreshWarning does nothing. Its starting value of 0 lets the first
     * call run the checks.
     */
    private long mWarningTime;

    public GetscreenModel() {
        mStatus = new MutableLiveData<>(GetscreenJNI.APP_STATUS_UNKNOWN);
        mUrl = new MutableLiveData<>("");
        mLogin = new MutableLiveData<>("");
        mLoginError = new MutableLiveData<>(false);
        mName = new MutableLiveData<>("");
        // Control starts as true, before any refresh has asked the service.
        mControl = new MutableLiveData<>(true);
        mOneTime = new MutableLiveData<>(false);
        mFileDownload = new MutableLiveData<>(true);
        mConfirmation = new MutableLiveData<>(false);
        mLockSettings = new MutableLiveData<>(false);
        mDeviceId = new MutableLiveData<>("");
        mContactLink = new MutableLiveData<>("");
        // These three start with no value, so LiveData does not notify their observers until a
        // refresh or event sets them.
        mSession = new MutableLiveData<>();
        mSessions = new MutableLiveData<>();
        mWarning = new MutableLiveData<>();
        mWarningTime = 0;
    }

    public MutableLiveData<Integer> getStatus() { return mStatus; }

    public MutableLiveData<String> getUrl() {
        return mUrl;
    }

    public MutableLiveData<String> getLogin() {
        return mLogin;
    }

    public MutableLiveData<Boolean> getLoginError() {
        return mLoginError;
    }

    public MutableLiveData<String> getName() {
        return mName;
    }

    public MutableLiveData<Boolean> getControl() {
        return mControl;
    }

    public MutableLiveData<Boolean> getOneTime() {
        return mOneTime;
    }

    public MutableLiveData<Boolean> getFileDownload() { return mFileDownload; }

    public MutableLiveData<Boolean> getConfirmation() {
        return mConfirmation;
    }

    public MutableLiveData<Boolean> getLockSettings() {
        return mLockSettings;
    }

    public MutableLiveData<String> getDeviceID() {
        return mDeviceId;
    }

    public MutableLiveData<String> getContactLink() {return mContactLink;}

    public MutableLiveData<GetscreenSession> getSession() { return mSession; }

    public MutableLiveData<List<GetscreenSession>> getSessions() { return mSessions; }

    public MutableLiveData<Integer> getWarning() {
        return mWarning;
    }

    public void doRefresh(MainService service) {
        mStatus.setValue(service.getStatus());
        mUrl.setValue(service.getUrl());
        mLogin.setValue(service.getLogin());
        mName.setValue(service.getName());
        // Control is true only when input is enabled and view-only is off. doRefreshControl and
        // the GUI_IN_VIEW_OFF event use the same formula.
        mControl.setValue(service.isInputEnabled() && !service.isOnlyView());
        mOneTime.setValue(service.isOneTime());
        mFileDownload.setValue(service.isFileDownload());
        mConfirmation.setValue(service.isConfirmation());
        mLockSettings.setValue(service.isLockSettings());
        mDeviceId.setValue(service.getDeviceID());
        mContactLink.setValue(service.getContactLink());
        // The active session is read once and passed to getSessions, so mSession and mSessions
        // come from the same read.
        GetscreenSession session = service.getActiveSession();
        mSession.setValue(session);
        mSessions.setValue(service.getSessions(session));
    }

    public void doRefreshControl(MainService service) {
        mControl.setValue(service.isInputEnabled() && !service.isOnlyView());
    }

    public void doRefreshWarning(MainService service) {
        // Example: a call at uptime 10000 with mWarningTime 0 runs the checks and sets the
        // deadline to 11000, or to 15000 when the add-on check fails. Calls at or before that
        // deadline change nothing, because the test is strict.
        long time = SystemClock.uptimeMillis();
        if (time > mWarningTime) {
            mWarningTime = time + WARNING_PERIOD;
            // The checks run in priority order and only the first failure is published. A missing
            // network connection therefore hides every permission warning.
            if (!GetscreenUtils.isNetworkConnected(service)) {
                mWarning.setValue(WARNING_INTERNET);
            }
            else if (!service.isPermissionGrantCapture()) {
                mWarning.setValue(WARNING_GRANT_CAPTURE);
            }
            else if (!service.isAddonWorking()) {
                mWarning.setValue(WARNING_INSTALL_ADDON);
                // Overrides the one-second deadline set above, so the add-on check is repeated
                // less often.
                mWarningTime = time + WARNING_PERIOD_LONG;
            }
            else if (!service.isPermissionGrantInput()) {
                mWarning.setValue(WARNING_GRANT_INPUT);
            }
            else if (!service.isPermissionGrantStorage()) {
                mWarning.setValue(WARNING_GRANT_STORAGE);
            }
            else if (!service.isPermissionGrantSAW()) {
                mWarning.setValue(WARNING_GRANT_SAW);
            }
            else {
                // Published when every check passes, so observers see the warning cleared.
                mWarning.setValue(WARNING_NONE);
            }
        }
    }

    public void doUpdateEvent(MainService service, GetscreenEvent event) {
        // Commands without a case here are ignored and leave every field unchanged.
        switch (event.cmd) {
            case GetscreenEvent.GUI_IN_STATUS: // status
                mStatus.setValue(event.value);
                // Any status other than ACTIVE clears the session, so observers never keep a
                // session from an earlier state.
                if (event.value != GetscreenJNI.APP_STATUS_ACTIVE) {
                    mSession.setValue(null);
                } else {
                    mSession.setValue(service.getActiveSession());
                }
                break;
            case GetscreenEvent.GUI_IN_VIEW_OFF: // input enabled
                mControl.setValue(service.isInputEnabled() && !service.isOnlyView());
                break;
            // View-on forces control off without asking the service. Only a view-off event or a
            // refresh can turn it back on.
            case GetscreenEvent.GUI_IN_VIEW_ON: // input disabled
                mControl.setValue(false);
                break;
            // A URL change also refreshes the session list from the current active session.
            case GetscreenEvent.GUI_IN_URL: // configuration updated
                mUrl.setValue(service.getUrl());
                mSessions.setValue(service.getSessions(service.getActiveSession()));
                break;
            case GetscreenEvent.GUI_IN_NAME: // name
                mName.setValue(service.getName());
                break;
            case GetscreenEvent.GUI_IN_ONETIME_ON: // one-time on
                mOneTime.setValue(true);
                break;
            case GetscreenEvent.GUI_IN_ONETIME_OFF: // one-time off
                mOneTime.setValue(false);
                break;
            case GetscreenEvent.GUI_IN_AUTH: // login info
                mLogin.setValue(service.getLogin());
                // A successful auth event clears any earlier login error.
                mLoginError.setValue(false);
                break;
            case GetscreenEvent.GUI_IN_AUTH_ERROR: // login error
                mLoginError.setValue(true);
                break;
            case GetscreenEvent.GUI_IN_FILE_TRANSFER_ON: // file download on
                mFileDownload.setValue(true);
                break;
            case GetscreenEvent.GUI_IN_FILE_TRANSFER_OFF: // file download off
                mFileDownload.setValue(false);
                break;
            case GetscreenEvent.GUI_IN_CONNECT_CONFIRM_ON: // confirmation on
                mConfirmation.setValue(true);
                break;
            case GetscreenEvent.GUI_IN_CONNECT_CONFIRM_OFF: // confirmation off
                mConfirmation.setValue(false);
                break;
            case GetscreenEvent.GUI_IN_DEVICE_ID: // device id
                mDeviceId.setValue(service.getDeviceID());
                break;
            case GetscreenEvent.GUI_IN_LOCK_SETTINGS: // lock settings
                mLockSettings.setValue(service.isLockSettings());
                break;
            case GetscreenEvent.GUI_IN_CONTACT_LINK: // contact link
                mContactLink.setValue(service.getContactLink());
                break;
            case GetscreenEvent.GUI_IN_SESSION: // sessions
                mSessions.setValue(service.getSessions(service.getActiveSession()));
                break;
        }
    }

    public Bitmap getQR() {
        String url = mUrl.getValue();
        // A new code is built only when the URL is non-empty and there is no bitmap yet or it
        // encodes a different URL. For an empty or null URL the previous bitmap, or null, is
        // returned unchanged.
        if (url != null && url.length() > 0 && (mBitmap == null || mUrlQR == null || !mUrlQR.equals(url))) {
            mBitmap = null;
            try {
                QRCodeWriter qr = new QRCodeWriter();
                Map<EncodeHintType, Object> hints = new HashMap<>();
                // A margin of 0 asks the writer not to add a quiet zone, so the code fills the
                // whole 256 by 256 area.
                hints.put(EncodeHintType.MARGIN, 0);
                BitMatrix code = qr.encode(url, BarcodeFormat.QR_CODE, 256, 256, hints);
                // 256 * 256 = 65536 pixels in row-major order, with j as the row. For example, the
                // module at i=3, j=2 lands at index 2 * 256 + 3 = 515.
                int[] buffer = new int[256 * 256];
                for (int i = 0; i < 256; i++) {
                    for (int j = 0; j < 256; j++) {
                        buffer[j * 256 + i] = code.get(i, j) ? Color.BLACK : Color.WHITE;
                    }
                }
                mBitmap = Bitmap.createBitmap(buffer, 256, 256, Bitmap.Config.ARGB_8888);
                mUrlQR = url;
            } catch (WriterException e) {
                // On failure mUrlQR is left unchanged and null is returned, so the next call tries
                // to encode again.
                mBitmap = null;
            }
        }
        return mBitmap;
    }
}
