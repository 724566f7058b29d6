package com.mivorio.dev739462.app897220;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system that Robolectric leaves to its caller: it creates each
 * Service of the manifest once, registers the binder of AudioService (the one service the screens
 * bind; Robolectric connects every bindService to it), and hands the intents the app sends with startService to their service's
 * onStartCommand (and waits until an IntentService's worker has handled them). Used by the start and the tests.
 */
public final class SystemHost {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keyed by the manifest's class name and holding one instance per service. Both service() and
     * deliver() look up by that name.
     */
    private final Map<String, Service> services = new HashMap<>();

    /**
     * Creates every service of the manifest and registers AudioService's binder.
     */
    public SystemHost() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        ServiceInfo[] infos = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : infos) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            Service service = Robolectric.buildService(type).create().get();
            services.put(info.name, service);
            if (type == AudioService.class) {
                ComponentName component = new ComponentName(app, type);
                // The binder from onBind is handed out for every bindService to this component.
                IBinder binder = service.onBind(new Intent().setComponent(component));
                shadowApp.setComponentNameAndServiceForBindService(component, binder);
            }
        }
    }

    /**
     * The running instance of a service.
     */
    public <T extends Service> T service(Class<T> type) {
        // A class not in the manifest finds no entry, and casting null gives null.
        return type.cast(services.get(type.getName()));
    }

    /**
     * Runs the main looper and hands every started intent to its service until nothing is left.
     */
    public void run() throws Exception {
        Intent intent;
        do {
            // Idling first lets posted work run and start services before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the intent off the queue, so the loop ends once a pass starts
            // nothing new.
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    /**
     * Hands one started intent to its service and, for an IntentService, waits until its worker is idle.
     */
    public void deliver(Intent intent) throws Exception {
        // This only works for explicit intents. Without a component this throws
        // NullPointerException, and a class not in the manifest gives a null service.
        Service service = services.get(intent.getComponent().getClassName());
        // Every delivery passes flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            // IntentService queues the intent on its worker looper. Idling that looper runs
            // onHandleIntent before deliver returns.
            Field worker = IntentService.class.getDeclaredField("mServiceLooper");
            worker.setAccessible(true);
            shadowOf((Looper) worker.get(service)).idle();
        }
    }
}
