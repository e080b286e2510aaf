/*
 * Lets tests start and bind services as they do on a device. service() creates one instance per
 * class on first use and registers its binder, run() drains the queue of started intents, and
 * destroy() ends every instance. Tests call run() after anything that starts a service; instances
 * persist between runs until destroy(), which clears the map so the next service() call builds new
 * ones.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The system's part for services under Robolectric, which records startService and bindService
 * calls but runs no service: this runs each started service as Android would, one instance per
 * class, and lets bindService reach the running instance's binder.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class; IntentServices are never stored here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * This counter is shared by every service, so start ids rise across all of them, beginning at
     * 1.
     */
    private int startId;

    /** The actions the screens bind each service with. */
    private static final String[][] BIND_ACTIONS = {
            { "com.Pelretor.suaraMUSIKPERSIB.audio.action.START", "com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY" },
            { "com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START" } };

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
            ComponentName name = new ComponentName(app, cls);
            // onBind is called only once, with a plain intent. Every later bind, whatever its
            // action, gets this same binder.
            android.os.IBinder binder = controller.get().onBind(new Intent(app, cls));
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            // AudioCacheService gets the second row of actions; every other class gets the audio
            // actions.
            for (String action : BIND_ACTIONS[cls == AudioCacheService.class ? 1 : 0]) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, cls), name, binder);
            }
        }
        return (T) controller.get();
    }

    /**
     * Ends every running service, as the end of the app's process would: their receivers, which
     * the process-wide LocalBroadcastManager keeps, hear nothing more.
     */
    void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /**
     * Runs every intent started so far, and those they start in turn, until none is left. An
     * IntentService gets a new instance per intent whose work runs at once on this thread (a
     * CANCEL goes to onStartCommand, where the managers act on it); other services get
     * onStartCommand on their one running instance.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void run() {
        // Handles at most 100 started intents per call. If services keep starting each other
        // beyond that, run returns with intents still queued.
        for (int rounds = 0; rounds < 100; rounds++) {
            // Idling first lets work posted to the main thread start its services before the queue
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class cls = Class.forName(intent.getComponent().getClassName());
                if (!IntentService.class.isAssignableFrom(cls)) {
                    // Delivers to the single long-lived instance, creating it if needed.
                    service(cls).onStartCommand(intent, 0, ++startId);
                    continue;
                }
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
                    controller.get().onStartCommand(intent, 0, ++startId);
                } else {
                    // onHandleIntent is protected in IntentService. Invoking it through reflection
                    // runs the subclass's override on this thread, without IntentService's worker
                    // thread.
                    Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    work.setAccessible(true);
                    work.invoke(controller.get(), intent);
                }
                // A fresh instance handles each intent and is destroyed right after, as an
                // IntentService stops once its queue is empty.
                controller.destroy();
            } catch (ReflectiveOperationException e) {
                // An unknown class name or a reflection failure turns into an unchecked exception,
                // which fails the test.
                throw new IllegalStateException(e);
            }
        }
    }
}
