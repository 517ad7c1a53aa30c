/*
 * A process-wide counter that starts at 1000, so the first code handed out is 1001.
 * incrementAndGet gives concurrent callers distinct codes without locking.
 */
package cloud.lornevia.quranabdallahmatroud;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call returns a new code, so a PendingIntent
 * built with it never matches an earlier one and keeps its own extras.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
