/*
 * Wraps one startActivity call as a Runnable, so whoever runs it decides when the launch happens.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so a launch can be handed on (e.g. to AdLoader.showInterstitial).
 */
public class IntentLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on the caller's thread with the context and intent exactly as given.
        context.startActivity(intent);
    }
}
