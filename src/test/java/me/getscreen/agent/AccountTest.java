/*
 * Drives the login screen through the shared test host. The tests open the login page from
 * navigation, type into the e-mail field and click the login button. They then check which child
 * fragment the login container holds and what login GetscreenJNI reports. One test covers a
 * refused address and the warning colour, and the other covers a sign-in followed by logout
 * through the signed-in fragment's menu handler.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import me.getscreen.agent.ui.LoginFragment;
import me.getscreen.agent.ui.LoginSignInFragment;
import me.getscreen.agent.ui.LoginSignedFragment;

import org.junit.Test;

/** Sign in by e-mail, the signed-in view and logout. */
public class AccountTest extends AgentTestBase {

    /**
     * Finds the LoginFragment in the activity's main container and returns the fragment in its own
     * child container. This is how the tests tell the sign-in form from the signed-in view.
     */
    private Fragment loginChild() {
        Fragment login = host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(login instanceof LoginFragment);
        return login.getChildFragmentManager().findFragmentById(R.id.login_fragment_container);
    }

    /**
     * click already idles the host, so the result of the attempt is visible when this returns.
     */
    private void signIn(String email) {
        EditText field = view(R.id.text_email);
        field.setText(email);
        click(R.id.login_button);
    }

    @Test
    public void refusedLoginPaintsTheEmailInTheWarningColour() {
        start();
        click(R.id.nav_login);
        assertTrue(loginChild() instanceof LoginSignInFragment);
        // The text has no @, so it must be refused and leave the agent's login empty.
        signIn("not-an-email");
        EditText field = view(R.id.text_email);
        assertEquals(host.get().getColor(R.color.warning), field.getCurrentTextColor());
        assertEquals("", GetscreenJNI.getLogin());

        // Editing the text after a refusal clears the warning colour; the new text is not
        // submitted here.
        field.setText("user@");
        assertTrue(field.getCurrentTextColor() != host.get().getColor(R.color.warning));
    }

    @Test
    public void signedInViewShowsAccountAndLogoutReturnsToTheForm() {
        start();
        click(R.id.nav_login);
        assertTrue(((TextView) view(R.id.create_account_text)).getText().toString().contains("Acme Remote"));
        signIn("user@example.com");
        assertTrue(loginChild() instanceof LoginSignedFragment);
        assertEquals("user@example.com", ((TextView) view(R.id.text_email)).getText().toString());
        assertEquals(GetscreenJNI.getDeviceId(), ((TextView) view(R.id.device_id_text)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.device_id_block).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.contact_link_button).getVisibility());

        LoginSignedFragment signed = (LoginSignedFragment) loginChild();
        // The popup is only inflated to obtain a MenuItem with the logout id. The handler is then
        // called directly instead of showing the menu, and idle lets the logout and the fragment
        // swap finish.
        PopupMenu menu = new PopupMenu(host.get(), view(R.id.email_block));
        menu.inflate(R.menu.signed_menu);
        signed.onMenuItemClick(menu.getMenu().findItem(R.id.logout));
        idle();
        assertEquals("", GetscreenJNI.getLogin());
        assertTrue(loginChild() instanceof LoginSignInFragment);
    }
}
