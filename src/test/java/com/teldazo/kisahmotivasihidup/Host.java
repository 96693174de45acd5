package com.teldazo.kisahmotivasihidup;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric: delivers each intent given to startService to one
 * running instance of its service class, connects bindings to the real service's binder, waits
 * for the services' worker threads and idles the main looper.
 */
final class Host {

    private static Application app;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static final Map<Class<?>, Integer> lastStartId = new LinkedHashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static int startId;

    private Host() {
    }

    /**
     * The activity's managed dialogs as Android runs them, where Robolectric differs: showDialog
     * prepares the dialog each time it shows it, removeDialog dismisses it. robolectric.properties
     * sets it for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                dialog.dismiss();
            }
            super.removeDialog(id);
        }
    }

    /** Forgets the services of an earlier test, whose application is gone. */
    private static void check() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            for (ServiceController<? extends Service> controller : running.values()) {
                try {
                    controller.destroy();
                } catch (RuntimeException e) {
                    // the old test's application is gone
                }
            }
            running.clear();
            lastStartId.clear();
            bound.clear();
            app = current;

        }
    }

    /**
     * Lets the app bind cls with intents of the given actions: the service is created now (Android
     * creates it on the first bind) and each bind gets the binder of its onBind.
     */
    static <T extends Service> T bindable(Class<T> cls, String... actions) {
        T service = start(cls);
        bound.add(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /** The running instance of cls, or null. */
    static <T extends Service> T service(Class<T> cls) {
        check();
        ServiceController<? extends Service> controller = running.get(cls);
        return controller == null ? null : cls.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> T start(Class<T> cls) {
        check();
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs until no started intent is left and every looper is idle. */
    static void run() {
        run(true);
    }

    /** Delivers the started intents and idles the main looper only, leaving workers busy. */
    static void deliver() {
        run(false);
    }

    private static void run(boolean waitForWorkers) {
        check();
        for (int round = 0; round < 50; round++) {
            boolean delivered = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = classOf(intent);
                start(cls);
                ServiceController<? extends Service> controller = running.get(cls);
                lastStartId.put(cls, ++startId);
                controller.withIntent(intent).startCommand(0, startId);
                delivered = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stop(classOf(intent));
            }
            idleLoopers(waitForWorkers);
            for (Class<?> cls : new ArrayList<>(running.keySet())) {
                Service service = running.get(cls).get();
                Integer last = lastStartId.get(cls);
                int stopId = shadowOf(service).getStopSelfId();
                if (!bound.contains(cls) && shadowOf(service).isStoppedBySelf()
                        && (stopId == 0 || last == null || stopId == last)) {
                    stop(cls);
                }
            }
            if (!delivered && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Runs and waits (up to 10 s) until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void stop(Class<?> cls) {
        ServiceController<? extends Service> controller = running.remove(cls);
        lastStartId.remove(cls);
        bound.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void idleLoopers(boolean waitForWorkers) {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (waitForWorkers && looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
