/*
 * Repeats a caller-given task on the main thread at a fixed 500 ms pace. start posts the first
 * tick, and each tick reposts itself while running stays true. stop clears the flag and removes
 * the queued tick.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms from start() until stop(), e.g. to blink a view.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the task itself calls stop, the tick is still reposted just after. This check
            // then makes that next tick do nothing.
            if (running) {
                task.run();
                handler.postDelayed(tick, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes 500 ms after the start. Starting while running changes nothing.
     */
    public void start() {
        if (running) {
            return;
        }

        running = true;
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
