/*
 * Tests of ProtectorManager against a local HttpServer that serves the protected-app list at
 * /list.txt, reached through the protector.list.url system property. download clears the
 * last-download time so that a fresh ProtectorManager fetches; it waits for exactly one more
 * request, then shuts the manager down. stored reads the names persisted through ProtectorDb.
 * Other tests cover the built-in name rules of isAllowed, and that MainService counts a frame as
 * failed while an accessibility event reports a protected package in front.
 */
package me.getscreen.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import me.getscreen.agent.protector.ProtectorDb;
import me.getscreen.agent.protector.ProtectorManager;
import me.getscreen.agent.protector.ProtectorRecord;
import me.getscreen.agent.stubs.ShadowGetscreenJNI;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;

/** The protector: the server list, the rules of isAllowed and the frames it holds back. */
public class ProtectorTest extends AgentTestBase {

    /**
     * Counts list requests across every download in a test; download compares it with the value
     * taken before it starts.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Returned on every request. It is volatile because the server's handler thread reads it while
     * the test thread changes it between downloads.
     */
    private volatile String body = "";
    /**
     * HTTP status sent with the body; a test sets 500 to make a download fail.
     */
    private volatile int status = 200;
    private HttpServer server;
    /**
     * The property's previous value, restored in stopServer.
     */
    private String oldUrl;

    /** Serves the list, answering each request with the current body. */
    private void serve(String text) throws Exception {
        body = text;
        // Port 0 lets the system pick a free loopback port; the real port is read back for the
        // property.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.txt", exchange -> {
            requests.incrementAndGet();
            // The header length is the byte count of the UTF-8 body, not its character count.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The previous value is saved so stopServer can put it back, or clear the property if
        // there was none.
        oldUrl = System.getProperty("protector.list.url");
        System.setProperty("protector.list.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt");
    }

    @After
    public void stopServer() {
        // Only tests that called serve changed the property, so the restore is skipped otherwise.
        if (server != null) {
            server.stop(0);
            if (oldUrl != null) {
                System.setProperty("protector.list.url", oldUrl);
            } else {
                System.clearProperty("protector.list.url");
            }
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 5 s, checking the condition before each sleep, and fails
        // with the description once time runs out.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    private static SharedPreferences prefs(Application app) {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static Set<String> stored(Application app) {
        Set<String> names = new TreeSet<>();
        for (ProtectorRecord record : ProtectorDb.getInstance(app).getDao().getAll()) {
            names.add(record.name);
        }
        return names;
    }

    /** A protector started with no download this day fetches the list once, then is shut down. */
    private void download(Application app, String text) throws Exception {
        body = text;
        int before = requests.get();
        // Removing the stored time makes the protector treat today as not yet downloaded. commit
        // writes synchronously, so the new manager sees the change.
        prefs(app).edit().remove(ProtectorManager.PREFS_KEY_SETTINGS_PROTECTOR_LAST_TIME).commit();
        ProtectorManager protector = new ProtectorManager(app);
        protector.start(app);
        // Waiting for the count to grow by exactly one confirms a single fetch before shutdown.
        // Storing may come later, which is why callers wait on stored.
        waitFor("the list request", () -> requests.get() == before + 1);
        protector.shutdown();
    }

    @Test
    public void serviceDownloadsTheListOncePerDay() throws Exception {
        serve("com.example.wallet\n");
        start();
        // The record is written in the background after the service starts, so the test polls
        // isAllowed until the name is refused, while another name stays allowed.
        waitFor("the stored record", () -> !new ProtectorManager(host.app).isAllowed("com.example.wallet"));
        assertTrue(new ProtectorManager(host.app).isAllowed("org.example.notes"));
        assertEquals(1, requests.get());
        // A successful download stores a positive last-download time.
        long last = prefs(host.app).getLong(ProtectorManager.PREFS_KEY_SETTINGS_PROTECTOR_LAST_TIME, 0);
        assertTrue(last > 0);

        // The second start falls on the same day, so no request is made and the stored time is
        // unchanged.
        host.close();
        start();
        host.close(); // the protector's shutdown waits 1 s, so its first check has run
        assertEquals(1, requests.get());
        assertEquals(last, prefs(host.app).getLong(ProtectorManager.PREFS_KEY_SETTINGS_PROTECTOR_LAST_TIME, 0));
    }

    @Test
    public void listSkipsCommentsKeepsRecordsOnHtmlAndDropsRemovedNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Set<String> both = new TreeSet<>(Arrays.asList("com.example.coins", "com.example.wallet"));
        serve("");
        // Comment lines, blank lines and surrounding spaces are dropped, which leaves two names.
        download(app, "# financial apps\n\n  com.example.wallet  \ncom.example.coins\n");
        waitFor("two records", () -> stored(app).equals(both));

        // A body that looks like HTML is ignored: both stored names stay, and coins is still
        // refused.
        download(app, "<html>\n<body>com.example.other</body>\n</html>\n");
        assertEquals(both, stored(app));
        assertFalse(new ProtectorManager(app).isAllowed("com.example.coins"));

        // A list without coins removes its record, so coins becomes allowed while wallet stays
        // refused.
        download(app, "com.example.wallet\n");
        waitFor("the dropped record", () -> stored(app).equals(Set.of("com.example.wallet")));
        ProtectorManager protector = new ProtectorManager(app);
        assertTrue(protector.isAllowed("com.example.coins"));
        assertFalse(protector.isAllowed("com.example.wallet"));
    }

    @Test
    public void aFailedDownloadKeepsTheStoredNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        serve("");
        download(app, "com.example.wallet\n");
        waitFor("the record", () -> stored(app).equals(Set.of("com.example.wallet")));
        // A 500 answer leaves the earlier record in place, and coins from the failed body is not
        // stored.
        status = 500;
        download(app, "com.example.coins\n");
        assertEquals(Set.of("com.example.wallet"), stored(app));
        assertFalse(new ProtectorManager(app).isAllowed("com.example.wallet"));
    }

    @Test
    public void bankAndBuiltinNamesAreRefusedWithoutList() {
        ProtectorManager protector = new ProtectorManager(RuntimeEnvironment.getApplication());
        // With an empty database, the refusals come from built-in rules. A known name is refused
        // in any letter case, com.example.bank and com.mybank.app are refused, and bank.example,
        // null and other names are allowed.
        assertFalse(protector.isAllowed("com.revolut.revolut"));
        assertFalse(protector.isAllowed("COM.REVOLUT.REVOLUT"));
        assertFalse(protector.isAllowed("com.example.bank"));
        assertFalse(protector.isAllowed("com.mybank.app"));
        assertTrue(protector.isAllowed("bank.example"));
        assertTrue(protector.isAllowed(null));
        assertTrue(protector.isAllowed("org.example.notes"));
    }

    private static void showWindow(InputService input, String packageName) {
        // A window-state change event carrying the package name tells InputService which app is in
        // front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        input.onAccessibilityEvent(event);
    }

    private void frame() {
        // A 2 by 2 NV21 frame takes 6 bytes (4 luma plus 2 chroma). Its content does not matter,
        // only whether onFrame counts it as captured or failed.
        host.service.get().onFrame(new VideoFrame(new NV21Buffer(new byte[6], 2, 2, null), 0, 0));
    }

    @Test
    public void framesAreHeldBackWhileAProtectedAppIsInFront() {
        start();
        ServiceController<InputService> input = Robolectric.buildService(InputService.class).create();
        input.get().onServiceConnected();
        try {
            // The counters are taken as a baseline, so only frames from this test are compared.
            int captured = ShadowGetscreenJNI.getFramesCaptured();
            int failed = ShadowGetscreenJNI.getFramesFailed();
            // With a protected app in front, the frame counts as failed and nothing is captured.
            // Once another app is in front, the next frame is captured and the failed count does
            // not grow.
            showWindow(input.get(), "com.revolut.revolut");
            frame();
            assertEquals(failed + 1, ShadowGetscreenJNI.getFramesFailed());
            assertEquals(captured, ShadowGetscreenJNI.getFramesCaptured());

            showWindow(input.get(), "org.example.notes");
            frame();
            assertEquals(captured + 1, ShadowGetscreenJNI.getFramesCaptured());
            assertEquals(failed + 1, ShadowGetscreenJNI.getFramesFailed());
        } finally {
            // The input service is destroyed in finally, whether or not an assertion failed.
            input.destroy();
        }
    }
}
