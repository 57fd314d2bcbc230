/*
 * Checks how managed configuration reaches the agent. Sources are a config.properties file written
 * before start, app restrictions set on the RestrictionsManager shadow, and extras on the launch
 * intent or a later intent. Values are read back from GetscreenJNI, the view model, the log and
 * the settings controls, which must be disabled when configuration fixes a value. The last test
 * checks that closing the host unregisters the restrictions receiver and stops the agent.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import me.getscreen.agent.stubs.ShadowGetscreenJNI;
import me.getscreen.agent.ui.LoginSignedFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The managed configuration: app restrictions, else config.properties, plus the launch intent. */
public class ConfigTest extends AgentTestBase {

    /**
     * Writes into the external files directory that the app reads at start, so it must run before
     * start. The writer truncates any earlier file.
     */
    private void writeConfig(String text) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (FileWriter writer = new FileWriter(new File(app.getExternalFilesDir(null), "config.properties"))) {
            writer.write(text);
        }
    }

    @Test
    public void configFileReachesTheAgentOnceConnectedAndFixesItsSettings() throws Exception {
        // The keys vary in case and style. In the Config line, everything after the first equals
        // sign is kept whole as the value.
        writeConfig("Server=corp.example\nemail=admin@example.com\nname=Kiosk\nFastAccess=false\n"
                + "file_transfer=false\ndisable_confirmation=false\nConfig=quality=low\n");
        start();
        assertEquals("corp.example", GetscreenJNI.getServer());
        assertEquals("admin@example.com", GetscreenJNI.getLogin());
        assertEquals("Kiosk", GetscreenJNI.getName());
        // FastAccess=false shows up as isOneTime being false, and disable_confirmation=false as
        // confirmation being on.
        assertFalse(GetscreenJNI.isOneTime());
        assertFalse(GetscreenJNI.isFileDownload());
        assertTrue(GetscreenJNI.isConfirmation());
        assertEquals("quality=low", ShadowGetscreenJNI.getConfig());
        assertEquals("Kiosk", model().getName().getValue());

        click(R.id.nav_settings);
        // Each setting the file fixes is disabled, while autostart, which the file does not set,
        // stays enabled.
        for (int id : new int[] {R.id.one_time_box, R.id.file_transfer_box, R.id.confirmation_box, R.id.name_text,
                R.id.server_button}) {
            assertFalse(view(id).isEnabled());
        }
        assertTrue(view(R.id.autostart_box).isEnabled());

        // The app log must record the path the file was loaded from and the device name that
        // resulted.
        String log = new String(Files.readAllBytes(new File(GetscreenJNI.getLoggerPath()).toPath()));
        assertTrue(log.contains("loaded from '" + new File(host.app.getExternalFilesDir(null), "config.properties")));
        assertTrue(log.contains("DeviceName = 'Kiosk'"));
    }

    @Test
    public void configuredLoginCannotBeLoggedOut() throws Exception {
        // A login that comes from configuration must survive the logout menu action, which leaves
        // the agent's login unchanged.
        writeConfig("Login=admin@example.com\n");
        start();
        click(R.id.nav_login);
        LoginSignedFragment signed = (LoginSignedFragment) host.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager()
                .findFragmentById(R.id.login_fragment_container);
        PopupMenu menu = new PopupMenu(host.get(), view(R.id.email_block));
        menu.inflate(R.menu.signed_menu);
        signed.onMenuItemClick(menu.getMenu().findItem(R.id.logout));
        idle();
        assertEquals("admin@example.com", GetscreenJNI.getLogin());
    }

    @Test
    public void appRestrictionsComeBeforeTheFile() throws Exception {
        writeConfig("DeviceName=FromFile\n");
        Bundle restrictions = new Bundle();
        // A DEVICENAME restriction must set the name that the file's DeviceName key would
        // otherwise set, and Control=false must turn on view-only mode.
        restrictions.putString("DEVICENAME", "Managed");
        restrictions.putBoolean("Control", false);
        RestrictionsManager manager = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        start();
        // The restriction's name wins over the file's name.
        assertEquals("Managed", GetscreenJNI.getName());
        assertTrue(GetscreenJNI.isOnlyView());
        click(R.id.nav_settings);
        // The control switch is locked because the restriction fixes it.
        assertFalse(view(R.id.control_box).isEnabled());
    }

    @Test
    public void launchExtrasApplyOnceConnectedAndAtOnceWhenAlreadyConnected() {
        // The Register extra on the launch intent becomes the agent's login once start has
        // finished.
        start(new Intent().putExtra("Register", "new@example.com"));
        assertEquals("new@example.com", GetscreenJNI.getLogin());

        // newIntent hands extras to the running activity. After one idle the server has changed,
        // and the model's URL is rebuilt from the new server and the device id.
        host.activity.newIntent(new Intent().putExtra("server", "late.example"));
        idle();
        assertEquals("late.example", GetscreenJNI.getServer());
        assertEquals("https://late.example/" + GetscreenJNI.getDeviceId(), model().getUrl().getValue());
    }

    @Test
    public void stopUnregistersTheRestrictionsReceiver() {
        start();
        Intent changed = new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // Checks whether any registered receiver matches the restrictions-changed action, before
        // and after the host closes.
        assertTrue(shadowOf(host.app).hasReceiverForIntent(changed));
        host.close();
        assertFalse(shadowOf(host.app).hasReceiverForIntent(changed));
        assertEquals(GetscreenJNI.APP_STATUS_STOP, GetscreenJNI.getStatus());
        // host is cleared because it is already closed, so endProcess does not close it a second
        // time.
        host = null;
    }
}
