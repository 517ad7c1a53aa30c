// Stands in for android.support.v4.content.LocalBroadcastManager (support library): broadcasts kept
// inside this process.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers each sent intent to every receiver registered here whose IntentFilter matches it, as
 * receiver.onReceive(application, intent) on the main thread, also when sent from another thread.
 * One instance per application.
 */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    /** Registrations in the order they were made; guarded by itself. */
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        /** Set on unregister, so a delivery already queued is dropped. */
        volatile boolean removed;

        Registration(final BroadcastReceiver receiver, final IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(final Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(appContext.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(final Context context) {
        final Context appContext = context.getApplicationContext();
        synchronized (LocalBroadcastManager.class) {
            // Replaces the instance, losing all earlier registrations, whenever the application
            // context differs. The support library keeps its first instance for the rest of the
            // process.
            if (instance == null || instance.appContext != appContext) {
                instance = new LocalBroadcastManager(appContext);
            }
            return instance;
        }
    }

    public void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Removes every registration of the receiver.
     */
    public void unregisterReceiver(final BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                final Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.removed = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for each matching receiver; true when at least one matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matched = new ArrayList<>();

        synchronized (registrations) {
            for (final Registration registration : registrations) {
                final int match = registration.filter.match(intent.getAction(), type,
                        intent.getScheme(), intent.getData(), intent.getCategories(),
                        "LocalBroadcastManager");
                if (match >= 0) {
                    matched.add(registration);
                }
            }
        }

        if (matched.isEmpty()) {
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (final Registration registration : matched) {
                    if (!registration.removed) {
                        // Each delivery receives the application context, not the context of the
                        // sender.
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
