package me.getscreen.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays Android's part under Robolectric: launches the manifest's launcher activity, creates
 * MainService for the activity's start and bind, and hands the service the intents that the app
 * starts.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MainService> service = Robolectric.buildService(MainService.class);
    public final ActivityController<MainActivity> activity;
    private boolean running;
    private boolean shown;

    public AppHost(Intent extras) {
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.get().onBind(launch));
        activity = Robolectric.buildActivity(MainActivity.class, launch).create();
        Intent started = shadowOf(app).peekNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(MainService.class.getName())) {
            service.create();
            running = true;
        }
        deliverServiceIntents();
        shown = !activity.get().isFinishing();
        if (shown) {
            activity.start().resume().visible();
        }
        idle(Duration.ofMillis(500));
    }

    /** Started service intents reach the running service, and a stopped service is destroyed. */
    public void deliverServiceIntents() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            service.withIntent(intent).startCommand(0, 1);
        }
        if (running && shadowOf(app).getNextStoppedService() != null) {
            stopService();
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void stopService() {
        running = false;
        service.destroy();
    }

    /** The user leaves the app and Android ends the process's components. */
    public void close() {
        if (shown && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        } else if (!shown) {
            activity.destroy();
        }
        if (running) {
            stopService();
        }
    }

    /** Lets the main looper run for a while, the service's intents delivered as they come. */
    public void idle(Duration duration) {
        deliverServiceIntents();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        deliverServiceIntents();
    }

    public MainActivity get() {
        return activity.get();
    }
}
