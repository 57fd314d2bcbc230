/*
 * Tests that each permission request activity finishes and sends MainService an intent with its
 * own result action. sentToService only peeks at the next started service, so the intent stays
 * queued, and the idle that follows lets it be delivered. answerCapture starts the app, asks for
 * capture, answers the system prompt with a result code and data, and returns the intent sent to
 * the service. Dialog requests are answered by clicking a button on the latest AlertDialog, and
 * the battery request is built on its own.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import me.getscreen.agent.request.BatteryRequestActivity;
import me.getscreen.agent.request.InputRequestActivity;
import me.getscreen.agent.request.MediaProjectionRequestActivity;
import me.getscreen.agent.request.SAWRequestActivity;
import me.getscreen.agent.request.StorageRequestActivity;
import me.getscreen.agent.stubs.ShadowGetscreenJNI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Each permission request answers MainService with its own action. */
public class RequestTest extends AgentTestBase {

    /** The intent the request sent to MainService, still undelivered. */
    private Intent sentToService(String action) {
        // peek leaves the intent queued; after the later idle, a peek with nothing new returns
        // null.
        Intent intent = shadowOf(host.app).peekNextStartedService();
        assertNotNull("nothing sent to the service", intent);
        assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs the dialog's click handling before the caller checks whether
        // the request is finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system capture prompt answers; the result is delivered to the service. */
    private Intent answerCapture(int resultCode, Intent data) {
        start();
        // requestPermissionCapture starts MediaProjectionRequestActivity, which then asks for the
        // capture prompt with startActivityForResult.
        host.get().requestPermissionCapture();
        Activity request = startedActivity(MediaProjectionRequestActivity.class).get();
        IntentForResult prompt = shadowOf(request).getNextStartedActivityForResult();
        assertNotNull("no capture prompt", prompt);
        // The result is fed back for the prompt's own intent, so the request finishes and forwards
        // both the code and the data.
        shadowOf(request).receiveResult(prompt.intent, resultCode, data);
        assertTrue(request.isFinishing());
        Intent sent = sentToService(MainService.ACTION_MEDIA_PROJECTION_RESULT);
        idle();
        return sent;
    }

    @Test
    public void grantedCaptureReachesServiceAndFailsWithoutDisplay() {
        Intent data = new Intent("projection");
        Intent sent = answerCapture(Activity.RESULT_OK, data);
        // The extras carry the result code and the data intent unchanged, so the service records
        // the grant, yet frames fail because there is no display to capture.
        assertEquals(Activity.RESULT_OK, sent.getIntExtra("ACTION_MEDIA_PROJECTION_EXTRA_CODE", 0));
        assertEquals("projection", ((Intent) sent.getParcelableExtra("ACTION_MEDIA_PROJECTION_EXTRA_DATA")).getAction());
        assertTrue(host.service.get().isPermissionGrantCapture());
        assertTrue(ShadowGetscreenJNI.getFramesFailed() > 0);
    }

    @Test
    public void refusedCaptureIsNoGrant() {
        answerCapture(Activity.RESULT_CANCELED, null);
        // A cancelled prompt still reaches the service but grants nothing.
        assertFalse(host.service.get().isPermissionGrantCapture());
    }

    @Test
    public void dialogRequestsAnswerWithTheirActions() {
        start();
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        // Storage access is refused beforehand, as on a device that has not granted it.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, host.app.getApplicationInfo().uid,
                host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

        host.get().requestPermissionInput();
        Activity input = startedActivity(InputRequestActivity.class).get();
        // Declining the input dialog still finishes the request and sends ACTION_INPUT_RESULT;
        // idle delivers it before the next request starts.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(input.isFinishing());
        sentToService(MainService.ACTION_INPUT_RESULT);
        idle();

        host.get().requestPermissionStorage();
        Activity storage = startedActivity(StorageRequestActivity.class).get();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(storage.isFinishing());
        sentToService(MainService.ACTION_STORAGE_RESULT);
        idle();

        host.get().requestPermissionSAW();
        Activity saw = startedActivity(SAWRequestActivity.class).get();
        // Accepting the overlay dialog opens this package's overlay settings instead of answering
        // the service. Only the settings result makes the request finish and send
        // ACTION_SYSTEM_ALERT_RESULT.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(saw).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
        assertNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(saw).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(saw.isFinishing());
        sentToService(MainService.ACTION_SYSTEM_ALERT_RESULT);
        idle();
        // After idle no further service start is pending, so nothing more was sent after the
        // overlay answer.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void batteryRequestOpensExemptionAndFinishesOnResult() {
        // setup runs the lifecycle up to resume, and the activity asks for its own package's
        // battery exemption with no further call.
        Activity battery = Robolectric.buildActivity(BatteryRequestActivity.class).setup().get();
        IntentForResult prompt = shadowOf(battery).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.intent.getAction());
        assertEquals("package:" + battery.getPackageName(), prompt.intent.getDataString());
        // The request stays open until the settings screen returns a result.
        assertFalse(battery.isFinishing());
        shadowOf(battery).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertTrue(battery.isFinishing());
    }
}
