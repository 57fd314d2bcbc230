/*
 * Tests the confirmation flow between MainService, ConfirmRequestActivity and the shadowed agent.
 * A simulated viewer connects or asks for a download, the app starts the request activity, and the
 * answer goes back as an ACTION_CONFIRM_RESULT service intent. Some tests reach the activity
 * through the running app with openRequest. Others build it directly with openOwn and chosen
 * extras, with no host at all. The confirm field keeps the activity so that closeConfirm can tear
 * it down after each test.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.getscreen.agent.request.ConfirmRequestActivity;
import me.getscreen.agent.stubs.ShadowGetscreenJNI;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A viewer's connection or download waits for the user's answer in ConfirmRequestActivity. */
public class ConfirmTest extends AgentTestBase {

    private ActivityController<ConfirmRequestActivity> confirm;

    @After
    public void closeConfirm() {
        if (confirm != null && !confirm.get().isDestroyed()) {
            confirm.pause().stop().destroy(); // stops its countdown timer
        }
    }

    /**
     * Reads a TextView from the request activity, unlike view, which searches the main activity.
     */
    private String text(int id) {
        return ((TextView) confirm.get().findViewById(id)).getText().toString();
    }

    /** The app shows the request the agent raised, of the given type. */
    private void openRequest(int type) {
        // Idling first lets the app react to the agent's request. startedActivity then fails if no
        // request activity was started.
        idle();
        confirm = startedActivity(ConfirmRequestActivity.class);
        assertEquals(type, confirm.get().getIntent().getIntExtra(ConfirmRequestActivity.PARAM_TYPE, -1));
    }

    private void openConnectRequest() {
        start();
        // Confirmation is switched on before the viewer connects, and openRequest then asserts
        // that a connect request was raised.
        host.get().setConfirmation(true);
        ShadowGetscreenJNI.viewerConnects("Firefox", "Berlin", "198.51.100.7");
        openRequest(GetscreenJNI.REQUEST_CONNECT);
    }

    private void openOwn(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        // Built from an explicit intent with no host or service, so any answer it sends is read
        // from the application's started-service queue.
        confirm = Robolectric.buildActivity(ConfirmRequestActivity.class,
                new Intent(app, ConfirmRequestActivity.class).putExtras(extras)).setup();
    }

    @Test
    public void acceptedViewerBecomesTheActiveSession() {
        openConnectRequest();
        // The name, place and address each end with a newline.
        assertEquals("Firefox\nBerlin\n198.51.100.7\n", text(R.id.name_text));
        confirm.get().findViewById(R.id.accept_button).performClick();
        // peek leaves the intent queued, so the following idle still delivers it to the service.
        Intent sent = shadowOf(host.app).peekNextStartedService();
        assertEquals(MainService.ACTION_CONFIRM_RESULT, sent.getAction());
        assertTrue(confirm.get().isFinishing());
        idle();
        assertEquals(GetscreenJNI.APP_STATUS_ACTIVE, GetscreenJNI.getStatus());
        assertEquals("Firefox, Berlin, 198.51.100.7", ((TextView) view(R.id.connection_text)).getText().toString());
    }

    @Test
    public void declinedViewerGetsNoSession() {
        openConnectRequest();
        // The decline label ends with the remaining seconds in brackets. Group 1 captures that
        // number, which must lie between 1 and DEFAULT_TIMER and reproduce the label through
        // decline_format.
        Matcher left = Pattern.compile(".*\\((\\d+)\\)").matcher(text(R.id.decline_button));
        assertTrue(text(R.id.decline_button), left.matches());
        int seconds = Integer.parseInt(left.group(1));
        assertTrue(seconds > 0 && seconds <= ConfirmRequestActivity.DEFAULT_TIMER);
        assertEquals(String.format(confirm.get().getString(R.string.decline_format), seconds), text(R.id.decline_button));

        confirm.get().findViewById(R.id.decline_button).performClick();
        idle();
        assertTrue(confirm.get().isFinishing());
        assertNull(GetscreenJNI.getActiveSession());
        assertNull(GetscreenJNI.getSession(0)); // the agent dropped the declined viewer
        // With the viewer declined, the status is APP_STATUS_CONNECT rather than active.
        assertEquals(GetscreenJNI.APP_STATUS_CONNECT, GetscreenJNI.getStatus());
    }

    @Test
    public void unansweredRequestTimesOut() throws InterruptedException {
        // A two-second timer keeps the real wait below three seconds.
        openOwn(new Intent().putExtra(ConfirmRequestActivity.PARAM_TYPE, GetscreenJNI.REQUEST_CONNECT)
                .putExtra(ConfirmRequestActivity.PARAM_TIMER, 2));
        Thread.sleep(2500); // the countdown runs on a real timer
        // Work that the timer queued on the main looper runs only when the test idles the looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.get().isFinishing());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.ACTION_CONFIRM_RESULT, sent.getAction());
        // The timeout is reported as CONFIRM_TIMEOUT under PARAM_RESPONSE.
        assertEquals(GetscreenJNI.CONFIRM_TIMEOUT, sent.getIntExtra(ConfirmRequestActivity.PARAM_RESPONSE, -1));
    }

    @Test
    public void downloadRequestIsAnsweredToTheAgent() {
        start();
        ShadowGetscreenJNI.viewerConnects("Firefox", "Berlin", "198.51.100.7");
        // The viewer's connection is processed before the download request is raised.
        idle();
        ShadowGetscreenJNI.viewerRequestsDownload();
        openRequest(GetscreenJNI.REQUEST_DOWNLOAD);
        assertEquals(host.get().getString(R.string.request_confirm_download), text(R.id.caption_text));
        confirm.get().findViewById(R.id.accept_button).performClick();
        idle();
        // The accept answer must reach the agent as the download response, read back through the
        // shadow.
        assertEquals(GetscreenJNI.CONFIRM_ACCEPT, ShadowGetscreenJNI.getDownloadResponse());
    }

    @Test
    public void viewerLeavingClosesTheRequestUnanswered() {
        openConnectRequest();
        ShadowGetscreenJNI.viewerLeaves();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the service polls the agent
        assertTrue(confirm.get().isFinishing());
        // No answer intent is queued when the viewer leaves.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void textShowsLongNamesAndThePath() {
        // Five lines are passed, and only the first and fourth appear in name_text, while the last
        // goes to path_text.
        openOwn(new Intent().putExtra(ConfirmRequestActivity.PARAM_TEXT, "Chrome\nRio\nhidden\n192.0.2.1\n/sdcard/report.pdf"));
        assertEquals("Chrome\n192.0.2.1\n", text(R.id.name_text));
        assertEquals(View.VISIBLE, confirm.get().findViewById(R.id.path_text).getVisibility());
        assertEquals("/sdcard/report.pdf", text(R.id.path_text));
    }
}
