/*
 * Base class for the Robolectric tests. Before each test it resets the shadowed native layer and
 * nulls static singleton fields, so no state carries over between tests. After each test it closes
 * the AppHost. Subclasses call start to build the host, act through view, click and idle, read the
 * view model with model, run a fragment's timer task synchronously with tick, and open an activity
 * the app asked for with startedActivity.
 */
package me.getscreen.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.TimerTask;

import me.getscreen.agent.protector.ProtectorDb;
import me.getscreen.agent.stubs.ShadowGetscreenJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Each test starts a new process: the agent stand-in and the app's singletons are reset, then the
 * app is started through AppHost as Android would start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AgentTestBase {
    protected AppHost host;

    @Before
    public void newProcess() throws Exception {
        ShadowGetscreenJNI.reset();
        // Nulling the field makes the next getInstance build a new object. The names must match
        // the declared fields, or getDeclaredField throws NoSuchFieldException.
        clearStatic(ConfigManager.class, "mInstance");
        clearStatic(ProtectorDb.class, "mInstance");
        clearStatic(InputService.class, "mInstance");
        clearStatic(InputService.class, "mForegroundPackage");
    }

    @After
    public void endProcess() {
        // host is null when a test never called start, or when a test closed the host itself and
        // cleared it.
        if (host != null) {
            host.close();
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target selects the static field.
        field.set(null, null);
    }

    protected AppHost start() {
        return start(null);
    }

    protected AppHost start(Intent extras) {
        host = new AppHost(extras);
        return host;
    }

    protected void idle() {
        // Runs half a second of main-looper time, with pending service intents delivered before
        // and after it.
        host.idle(Duration.ofMillis(500));
    }

    protected GetscreenModel model() {
        // The model is scoped to the current activity, so repeated calls within one activity's
        // life return the same instance.
        return new ViewModelProvider(host.get()).get(GetscreenModel.class);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong type argument fails with ClassCastException at the
        // caller, and an id that is not found gives null.
        return (T) host.get().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Runs one tick of the fragment's timer, as its Timer thread would. */
    protected static void tick(Fragment fragment) throws Exception {
        // createTimerTask is looked up on the fragment's own class, so it must be declared there
        // and take no arguments. The task runs on the test thread.
        Method create = fragment.getClass().getDeclaredMethod("createTimerTask");
        create.setAccessible(true);
        ((TimerTask) create.invoke(fragment)).run();
    }

    /** The next activity the app started, created and shown as Android would. */
    protected <T extends android.app.Activity> ActivityController<T> startedActivity(Class<T> type) {
        // Takes the next started-activity intent from the shadow, so each call consumes one.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", intent);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
