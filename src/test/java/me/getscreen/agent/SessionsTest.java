/*
 * Checks the sessions list after two viewer sessions: the first ended through stopSession, the
 * second still running. The RecyclerView holds a header row followed by one row per session in
 * recorded order, with duration and date from GetscreenUtils. Clicking a row expands its details
 * and collapses the other one, and the header never expands.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import me.getscreen.agent.stubs.ShadowGetscreenJNI;

import org.junit.Test;

/** The sessions table: a header, a row a session, one row expanded at a time. */
public class SessionsTest extends AgentTestBase {

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tableListsSessionsAndExpandsOneRowAtATime() throws Exception {
        start();
        ShadowGetscreenJNI.viewerConnects("Firefox", "Berlin", "198.51.100.7");
        idle();
        // Stopping the first session before the second viewer connects leaves two recorded
        // sessions, index 0 and 1.
        host.get().stopSession();
        ShadowGetscreenJNI.viewerConnects("Chrome", "Oslo", "203.0.113.9");
        idle();
        click(R.id.nav_sessions);

        RecyclerView list = view(R.id.sessions_list);
        // Three children: the header plus two session rows.
        assertEquals(3, list.getChildCount());
        View header = list.getChildAt(0);
        assertEquals(host.get().getString(R.string.ip_address), text(header, R.id.session_ip));
        View first = list.getChildAt(1);
        View second = list.getChildAt(2);
        assertEquals("198.51.100.7", text(first, R.id.session_ip));
        // The expected strings come from the same formatting helpers, so the test checks which
        // session feeds which row, not the format itself.
        assertEquals(GetscreenUtils.formatDuration(GetscreenJNI.getSession(0)), text(first, R.id.session_duration));
        assertEquals(GetscreenUtils.formatDate(GetscreenJNI.getSession(1).start), text(second, R.id.session_date));

        first.performClick();
        idle();
        // Children are looked up again after idle, because the click may have rebound the rows.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.detailed).getVisibility());
        assertEquals("Firefox, Berlin", text(list.getChildAt(1), R.id.text_detailed_source));
        list.getChildAt(2).performClick();
        idle();
        // Expanding the second row collapses the first, so only one row is expanded at a time.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.detailed).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.detailed).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.detailed).getVisibility());

        // The sessions fragment is held here so it can still be reached after navigation replaces
        // it.
        Fragment sessions = host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        click(R.id.nav_main);
        tick(sessions); // a tick still running as the screen closed
    }
}
