/*
 * Drives the settings screen of the running app and checks that each box, dialog and button
 * reaches GetscreenJNI, MainService or another activity. boot sends the boot-completed broadcast
 * to this package and idles. nextStartedService pops the next service start, so autostart can be
 * checked against MainService. Several tests leave and reopen settings to check that a freshly
 * built screen reads its state back from the agent.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import me.getscreen.agent.request.BatteryRequestActivity;
import me.getscreen.agent.stubs.ShadowGetscreenJNI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen: its boxes, dialogs and buttons, and the autostart at boot. */
public class SettingsTest extends AgentTestBase {

    private CheckBox box(int id) {
        return view(id);
    }

    /**
     * setPackage limits the broadcast to this app's receivers, and idling lets the receiver run
     * before the check.
     */
    private void boot() {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started service, so each call consumes one start; null means none is pending.
     */
    private Intent nextStartedService() {
        return shadowOf(host.app).getNextStartedService();
    }

    @Test
    public void autostartIsKeptAndStartsTheServiceAtBoot() throws Exception {
        start();
        click(R.id.nav_settings);
        // Autostart is off by default, so boot starts no service.
        assertFalse(box(R.id.autostart_box).isChecked());
        boot();
        assertNull(nextStartedService());

        // Reopening settings still shows the box checked, so the choice is stored, and the next
        // boot starts MainService.
        click(R.id.autostart_box);
        click(R.id.nav_main);
        click(R.id.nav_settings);
        assertTrue(box(R.id.autostart_box).isChecked());
        boot();
        assertEquals(MainService.class.getName(), nextStartedService().getComponent().getClassName());

        Fragment settings = host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        click(R.id.nav_main);
        tick(settings); // a tick still running as the screen closed
    }

    @Test
    public void fastAccessAsksBeforeItTurnsOn() {
        start();
        click(R.id.nav_settings);
        // Fast access starts on, and turning it off takes effect at once with no dialog.
        assertTrue(box(R.id.one_time_box).isChecked());
        click(R.id.one_time_box);
        assertFalse(GetscreenJNI.isOneTime());

        // Turning it on asks first: declining leaves both the box and the agent off, and only the
        // positive button turns it on.
        click(R.id.one_time_box);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(box(R.id.one_time_box).isChecked());
        assertFalse(GetscreenJNI.isOneTime());

        click(R.id.one_time_box);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GetscreenJNI.isOneTime());
    }

    @Test
    public void serverDialogChangesTheServerAndTheLinkFollows() {
        start();
        click(R.id.nav_settings);
        click(R.id.server_button);
        Fragment settings = host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The server dialog is a DialogFragment, the first fragment in the settings fragment's
        // child manager.
        DialogFragment fragment = (DialogFragment) settings.getChildFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText server = dialog.findViewById(R.id.server_text);
        // The server field stays disabled until the custom-server box is ticked.
        assertFalse(server.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.server_custom_box)).performClick();
        server.setText("own.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(GetscreenJNI.isCustomServer());
        assertEquals("https://own.example/" + GetscreenJNI.getDeviceId(), model().getUrl().getValue());
    }

    @Test
    public void settingsLockedByTheAgentAreDisabled() {
        start();
        click(R.id.nav_settings);
        assertTrue(box(R.id.autostart_box).isEnabled());
        // Locking settings in the stub disables every listed control once the looper has run.
        ShadowGetscreenJNI.lockSettings(true);
        idle();
        for (int id : new int[] {R.id.autostart_box, R.id.one_time_box, R.id.file_transfer_box, R.id.confirmation_box,
                R.id.name_text, R.id.server_button, R.id.control_box}) {
            assertFalse(view(id).isEnabled());
        }
        // With input connected and ACTION_INPUT_RESULT delivered, the control box shows control as
        // on but stays locked.
        Robolectric.buildService(InputService.class).create().get().onServiceConnected();
        host.app.startService(new Intent(host.app, MainService.class).setAction(MainService.ACTION_INPUT_RESULT));
        idle();
        assertTrue(box(R.id.control_box).isChecked());
        assertFalse(box(R.id.control_box).isEnabled());
    }

    @Test
    public void boxesAndNameReachTheAgent() {
        start();
        Robolectric.buildService(InputService.class).create().get().onServiceConnected();
        click(R.id.nav_settings);
        // With input connected the control box starts checked, and unchecking it switches the
        // agent to view only.
        assertTrue(box(R.id.control_box).isChecked());
        click(R.id.file_transfer_box);
        assertFalse(GetscreenJNI.isFileDownload());
        // The confirmation box is the inverse of the agent's flag: a click turns confirmation on
        // while the box ends up unchecked.
        click(R.id.confirmation_box);
        assertTrue(GetscreenJNI.isConfirmation());
        assertFalse(box(R.id.confirmation_box).isChecked());
        click(R.id.control_box);
        assertTrue(GetscreenJNI.isOnlyView());
        ((EditText) view(R.id.name_text)).setText("Kitchen tablet");
        assertEquals("Kitchen tablet", GetscreenJNI.getName());
    }

    @Test
    public void aNewSettingsScreenShowsTheAgentsConfirmation() {
        start();
        click(R.id.nav_settings);
        // A reopened screen reads the box from the agent: confirmation on shows unchecked, and off
        // shows checked again.
        click(R.id.confirmation_box);
        click(R.id.nav_main);
        click(R.id.nav_settings);
        assertFalse(box(R.id.confirmation_box).isChecked());
        click(R.id.confirmation_box);
        assertFalse(GetscreenJNI.isConfirmation());
        click(R.id.nav_main);
        click(R.id.nav_settings);
        assertTrue(box(R.id.confirmation_box).isChecked());
    }

    @Test
    public void preventSleepOpensTheBatteryRequest() {
        start();
        click(R.id.nav_settings);
        // Checking prevent-sleep starts BatteryRequestActivity.
        click(R.id.prevent_sleep_box);
        assertEquals(BatteryRequestActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnSendLogsOffersTheAgentLog() {
        start();
        click(R.id.nav_settings);
        // A long press offers the agent's log file: the chooser wraps an intent whose stream ends
        // in agent.log.
        view(R.id.send_logs).performLongClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(log.toString().endsWith("/agent.log"));
    }

    @Test
    public void exitStopsTheServiceAndTheAgent() {
        start();
        click(R.id.nav_settings);
        // Exit finishes the activity, stops the service and leaves the agent in STOP status.
        click(R.id.exit_button);
        assertTrue(host.get().isFinishing());
        assertFalse(host.isRunning());
        assertEquals(GetscreenJNI.APP_STATUS_STOP, GetscreenJNI.getStatus());
    }
}
