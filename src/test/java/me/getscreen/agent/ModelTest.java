/*
 * Unit tests of GetscreenModel that run under Robolectric without starting the app. The warning
 * test switches the shadow connectivity manager and advances the shadow clock. It shows which
 * warning wins, and that doRefreshWarning keeps the old value until WARNING_PERIOD has passed. The
 * QR test compares the model's bitmap pixel by pixel with a ZXing encoding of the same link, then
 * checks when the bitmap is reused.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** GetscreenModel's rules: which warning wins and how often it is checked, and the QR code. */
public class ModelTest extends AgentTestBase {

    @Test
    public void firstFailingWarningWinsAndIsCheckedOncePerPeriod() {
        // The service is built but never created; it only serves as the context for the warning
        // checks.
        MainService service = Robolectric.buildService(MainService.class).get();
        GetscreenModel model = new GetscreenModel();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network, the internet check is the first to fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        model.doRefreshWarning(service);
        assertEquals(GetscreenModel.WARNING_INTERNET, (int) model.getWarning().getValue());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Half a period later the network is back, but the check does not rerun yet, so the
        // internet warning stays.
        ShadowSystemClock.advanceBy(Duration.ofMillis(GetscreenModel.WARNING_PERIOD / 2));
        model.doRefreshWarning(service);
        assertEquals(GetscreenModel.WARNING_INTERNET, (int) model.getWarning().getValue());

        // After a further full period, 1.5 periods in all, the check runs again. With the network
        // restored, the next failing check wins: capture not granted.
        ShadowSystemClock.advanceBy(Duration.ofMillis(GetscreenModel.WARNING_PERIOD));
        model.doRefreshWarning(service);
        assertEquals(GetscreenModel.WARNING_GRANT_CAPTURE, (int) model.getWarning().getValue());
    }

    @Test
    public void qrCodeFollowsTheLinkModuleForModule() throws Exception {
        GetscreenModel model = new GetscreenModel();
        String url = "https://agent-server.example/123456789";
        model.getUrl().setValue(url);
        Bitmap qr = model.getQR();
        // The reference uses 256 by 256 and a zero margin. getQR must match it module for module,
        // with dark modules black and light ones white.
        BitMatrix code = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 256, 256,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                assertEquals(code.get(x, y) ? Color.BLACK : Color.WHITE, qr.getPixel(x, y));
            }
        }
        // The same link returns the cached bitmap, and an empty link keeps the previous bitmap.
        // Only a changed link builds a new one.
        assertSame(qr, model.getQR());
        model.getUrl().setValue("");
        assertSame(qr, model.getQR());
        model.getUrl().setValue(url + "0");
        assertNotSame(qr, model.getQR());
    }
}
