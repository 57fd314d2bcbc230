/*
 * Robolectric tests that drive the agent's main activity through the shared host and check the
 * main screen against the agent's state, read through GetscreenJNI and the model. Each test starts
 * the app first. It then changes the status, the stubbed JNI state or a system service, and idles
 * the looper before reading views, so that posted updates have landed. mainChild reads the
 * fragment nested inside MainFragment, which is how the tests tell the waiting screen from the
 * active-session screen. Warnings are read after 1.5 s of host time, and ticks are replayed on
 * fragments that have already been replaced.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import java.time.Duration;

import me.getscreen.agent.request.InputRequestActivity;
import me.getscreen.agent.request.MediaProjectionRequestActivity;
import me.getscreen.agent.request.SAWRequestActivity;
import me.getscreen.agent.request.StorageRequestActivity;
import me.getscreen.agent.stubs.ShadowGetscreenJNI;
import me.getscreen.agent.ui.MainActiveFragment;
import me.getscreen.agent.ui.MainFragment;
import me.getscreen.agent.ui.MainWaitingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

/** The start, the main screen while waiting and during a session, sharing and warnings. */
public class MainScreenTest extends AgentTestBase {

    /**
     * Returns the fragment shown inside MainFragment's own container. The assertion fails early if
     * the top-level container holds another screen, such as settings.
     */
    private Fragment mainChild() {
        Fragment main = host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(main instanceof MainFragment);
        return main.getChildFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Test
    public void startConnectsAndShowsLinkWithQr() {
        start();
        assertTrue(host.isRunning());
        // The cast unboxes the LiveData value, because assertEquals with an int and an Integer
        // would be ambiguous between its long and Object overloads.
        assertEquals(GetscreenJNI.APP_STATUS_CONNECT, (int) model().getStatus().getValue());
        assertTrue(mainChild() instanceof MainWaitingFragment);
        String url = GetscreenJNI.getUrl();
        // The link is the program server plus a path, so it must begin with that host, and
        // url_text must show the same string unchanged.
        assertTrue(url.startsWith("https://" + BuildConfig.PROGRAM_SERVER + "/"));
        assertEquals(url, ((TextView) view(R.id.url_text)).getText().toString());
        ImageView qr = view(R.id.qr_image);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());
        assertEquals(View.VISIBLE, view(R.id.share_button).getVisibility());
        assertEquals(host.get().getString(R.string.link_title), ((TextView) view(R.id.title_text)).getText().toString());
    }

    @Test
    public void waitingWithoutFastAccessHidesLinkAndShowsStatus() {
        start();
        // Turning fast access off swaps the link for the disabled title and hides the QR code and
        // share button; idle lets the view observers run.
        host.get().setOneTime(false);
        idle();
        assertEquals(View.GONE, view(R.id.qr_image).getVisibility());
        assertEquals(View.GONE, view(R.id.share_button).getVisibility());
        assertEquals(host.get().getString(R.string.disabled_title), ((TextView) view(R.id.title_text)).getText().toString());

        // After the server changes, a CONNECTING status shows its text in the url field at once,
        // with no idle. The model's link is rebuilt from the new server and the device id only
        // after the looper runs.
        host.get().changeServer("other.example");
        model().getStatus().setValue(GetscreenJNI.APP_STATUS_CONNECTING);
        assertEquals(host.get().getString(R.string.app_status_connecting), ((TextView) view(R.id.url_text)).getText().toString());
        idle();
        assertEquals("https://other.example/" + GetscreenJNI.getDeviceId(), model().getUrl().getValue());
    }

    @Test
    public void aScreenOpenedWhileConnectingHidesTheLinkUntilConnected() {
        start();
        model().getStatus().setValue(GetscreenJNI.APP_STATUS_CONNECTING);
        // Leaving for settings and coming back builds a fresh waiting screen while the status is
        // CONNECTING, so the new screen must start with the link controls hidden.
        click(R.id.nav_settings);
        click(R.id.nav_main);
        // INVISIBLE keeps the views' space in the layout, and the share button has no click
        // listener yet, so a click on it does nothing.
        assertEquals(View.INVISIBLE, view(R.id.qr_image).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.share_button).getVisibility());
        assertFalse(view(R.id.share_button).hasOnClickListeners());
        // The change to CONNECT is observed directly and shows the share button without an idle.
        model().getStatus().setValue(GetscreenJNI.APP_STATUS_CONNECT);
        assertEquals(View.VISIBLE, view(R.id.share_button).getVisibility());
    }

    @Test
    public void hiddenStartLeavesTheAgentRunningWithoutWindow() {
        // With the hide extra the activity finishes itself, while the service and the agent stay
        // running and connected.
        Intent extras = new Intent().putExtra(ConfigManager.INTENT_EXTRA_HIDE, true);
        start(extras);
        assertTrue(host.get().isFinishing());
        assertTrue(host.isRunning());
        assertEquals(GetscreenJNI.APP_STATUS_CONNECT, GetscreenJNI.getStatus());
    }

    @Test
    public void refreshBroadcastReloadsTheModel() {
        start();
        // Resetting the stub and reinitialising it with another server and id changes what
        // GetscreenJNI reports, so the model is only current if something reloads it.
        ShadowGetscreenJNI.reset(); // the agent's state changes with no event
        GetscreenJNI.initializeAgent("fresh.example", "42");
        // getEvent returns null once the queue is empty; draining it means no event can update the
        // model.
        while (GetscreenJNI.getEvent() != null) {
            // drop the events: only the broadcast may bring the change
        }
        ConfigManager.getInstance().apply(host.get());
        idle();
        assertEquals("https://fresh.example/42", model().getUrl().getValue());
        assertEquals("42", model().getDeviceID().getValue());
    }

    @Test
    public void shareCopiesOrSendsTheLink() {
        start();
        String url = GetscreenJNI.getUrl();
        MainWaitingFragment waiting = (MainWaitingFragment) mainChild();
        // The popup opened by the click is not read back. A separate PopupMenu inflated from the
        // same menu supplies real MenuItems to pass to the fragment's handler.
        view(R.id.share_button).performClick();
        PopupMenu menu = new PopupMenu(host.get(), view(R.id.share_button));
        menu.inflate(R.menu.share_menu);

        waiting.onMenuItemClick(menu.getMenu().findItem(R.id.copy_link));
        idle();
        ClipboardManager clipboard = (ClipboardManager) host.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy must put the link both on the Android clipboard and into the agent's clipboard, as
        // the stub records it.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(url, ShadowGetscreenJNI.getClipboard());

        // Send starts a chooser that wraps an inner intent carrying the link as EXTRA_TEXT.
        waiting.onMenuItemClick(menu.getMenu().findItem(R.id.send_link));
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Advances the host 1.5 s so the model's delayed warning refresh runs, then reads the warning
     * and clicks it. The click must start the given request activity, compared by component class
     * name.
     */
    private void assertWarning(String text, Class<? extends Activity> request) {
        host.idle(Duration.ofMillis(1500));
        TextView warning = view(R.id.warning_text);
        assertEquals(text, warning.getText().toString());
        warning.performClick();
        assertEquals(request.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app-op for this app's uid and package, which the storage
     * warning in eachWarningOpensItsRequest follows.
     */
    private void setStorageManager(int mode) {
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, host.app.getApplicationInfo().uid, host.app.getPackageName(), mode);
    }

    /**
     * Warnings show one at a time in a fixed order. Each grant below clears the current one so the
     * next appears: capture, then input, then storage, then overlay.
     */
    @Test
    public void eachWarningOpensItsRequest() {
        start();
        // Storage is refused from the start, so it is the next warning once capture and input are
        // granted.
        setStorageManager(AppOpsManager.MODE_ERRORED);
        assertWarning(host.get().getString(R.string.warning_capture), MediaProjectionRequestActivity.class);

        // A RESULT_OK projection result delivered to MainService grants capture.
        host.app.startService(new Intent(host.app, MainService.class).setAction(MainService.ACTION_MEDIA_PROJECTION_RESULT)
                .putExtra("ACTION_MEDIA_PROJECTION_EXTRA_CODE", Activity.RESULT_OK)
                .putExtra("ACTION_MEDIA_PROJECTION_EXTRA_DATA", new Intent()));
        // The input and overlay warnings format the app's label, here Acme Remote, into their
        // text.
        assertWarning(host.get().getString(R.string.warning_input, "Acme Remote"), InputRequestActivity.class);

        // Connecting an InputService grants input control.
        Robolectric.buildService(InputService.class).create().get().onServiceConnected();
        assertWarning(host.get().getString(R.string.warning_storage), StorageRequestActivity.class);

        // Allowing the app-op clears the storage warning, which leaves the overlay permission.
        setStorageManager(AppOpsManager.MODE_ALLOWED);
        assertWarning(host.get().getString(R.string.warning_saw, "Acme Remote"), SAWRequestActivity.class);

        // With overlays allowed nothing is missing, so after the next refresh the warning view is
        // GONE.
        ShadowSettings.setCanDrawOverlays(true);
        host.idle(Duration.ofMillis(1500));
        assertEquals(View.GONE, view(R.id.warning_text).getVisibility());
    }

    @Test
    public void activeSessionShowsItsDetailsUntilStopped() throws Exception {
        start();
        // A viewer joining makes the agent report an active session, and after idle the main
        // container swaps to the active screen.
        ShadowGetscreenJNI.viewerConnects("Firefox", "Berlin", "198.51.100.7");
        idle();
        Fragment active = mainChild();
        assertTrue(active instanceof MainActiveFragment);
        // The connection line joins the viewer's browser, city and address with commas.
        assertEquals("Firefox, Berlin, 198.51.100.7", ((TextView) view(R.id.connection_text)).getText().toString());
        // Only seconds have passed, so the elapsed time still reads 0:00:0 followed by one digit.
        assertTrue(((TextView) view(R.id.time_text)).getText().toString().startsWith("0:00:0"));

        // Stop ends the session in the agent at once: no active session remains, the waiting
        // screen returns, and session 0 gets a non-zero end.
        click(R.id.stop_button);
        assertNull(GetscreenJNI.getActiveSession());
        assertTrue(mainChild() instanceof MainWaitingFragment);
        assertFalse(GetscreenJNI.getSession(0).end == 0);
        // active is the replaced fragment; the tick on it must not throw now that its session has
        // ended.
        tick(active); // a tick still running as the session ended
    }

    @Test
    public void configurationChangesReachTheAgent() {
        start();
        // Forwarding a configuration change to the service must reach the agent exactly once.
        host.service.get().onConfigurationChanged(new Configuration(host.app.getResources().getConfiguration()));
        assertEquals(1, ShadowGetscreenJNI.getConfigurationChanges());
    }
}
