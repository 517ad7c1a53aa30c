/*
 * Saves one registered cache map to its file on the service's worker thread and reports SAVED,
 * ERROR or CANCELLED as a local broadcast carrying FILENAME. The map is looked up when the intent
 * is handled, so the file gets the state at that moment, not at the time of the request.
 * onStartCommand puts the service in the foreground before each intent is queued, and onDestroy
 * both removes the notification and sets the cancelled flag that the worker checks.
 * createNotification is shared with AudioCacheUpdater.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so the two services' foreground notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 24071;
    /**
     * Set when the service is stopped before its work is done.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Each start came through startForegroundService, so each one goes into the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O on, a service started with startForegroundService must call
        // startForeground soon, or the system stops the app. Doing it on every start covers each
        // such call.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default and covers both a missing registered map and a failed write.
        String action = "cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.ERROR";
        // Cancellation is checked only before writing; a write already in progress runs to the
        // end.
        if (cancelled) {
            action = "cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                action = "cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A result is sent for every intent that has extras, whatever the outcome.
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The foreground notification of the saver and the updater, on the "audio_cache" channel,
     * which is created here when AudioCacheService has not made it yet.
     */
    static Notification createNotification(Context context) {
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only if it is missing, so a channel made earlier keeps its
            // settings.
            if ((notificationManager != null) && (notificationManager.getNotificationChannel("audio_cache") == null)) {
                // Low importance with no badge, light or vibration, and hidden on the lock screen.
                final NotificationChannel channel = new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        // Ongoing and without a timestamp. Both services show the same "saving" title.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_notification_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
