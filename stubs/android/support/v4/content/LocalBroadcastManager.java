/*
 * Stand-in for the Android support library's LocalBroadcastManager (not served by Maven Central).
 * Only the members the app calls: an in-process broadcast bus that delivers on the main looper,
 * matching receivers with the framework's IntentFilter.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends broadcasts to receivers registered in this process only.
 */
public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Object[]> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns the process-wide instance.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Registers a receiver for the intents matching the filter.
     */
    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Object[]{receiver, filter});
    }

    /**
     * Removes every registration of the receiver.
     */
    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(registration -> registration[0] == receiver);
    }

    /**
     * Queues the intent for every matching receiver on the main looper.
     *
     * @return true when at least one receiver matched
     */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (Object[] registration : registrations) {
            final BroadcastReceiver receiver = (BroadcastReceiver) registration[0];
            IntentFilter filter = (IntentFilter) registration[1];
            if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched = true;
                mainHandler.post(() -> {
                    synchronized (LocalBroadcastManager.this) {
                        if (!registrations.contains(registration)) {
                            return;
                        }
                    }
                    receiver.onReceive(appContext, intent);
                });
            }
        }
        return matched;
    }
}
