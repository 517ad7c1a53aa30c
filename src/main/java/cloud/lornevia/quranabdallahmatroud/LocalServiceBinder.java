/*
 * Carries only a weak reference to the service, so a bound client must handle get() returning null
 * once the service has been collected.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It only holds a weak reference to the service,
 * so a client connected in the same process reads the service object from serviceRef.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalServiceBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
