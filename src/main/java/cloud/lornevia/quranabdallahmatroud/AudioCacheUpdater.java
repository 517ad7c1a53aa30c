/*
 * Records a finished download in a cache file that may not be loaded, on the service's worker
 * thread. The registered map is used if there is one. Otherwise the file is read, or an empty map
 * is started if the file does not exist yet, and that map is registered so later lookups share it.
 * The key is then marked downloaded and kept, and the whole map is written back. The result goes
 * out as a local broadcast of SAVED, ERROR or CANCELLED carrying every extra of the request.
 * Foreground handling and cancellation work as in AudioCacheSaver.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and kept at PATH in the cache file AUDIO_CACHE_FILENAME
 * (the map registered for it, else the file read from the app's files) and writes that file
 * back. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so both notifications can be shown at once.
     */
    private static final int NOTIFICATION_ID = 24072;
    /**
     * Set when the service is stopped before its work is done.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        // Same reason as in AudioCacheSaver: each startForegroundService call needs a prompt
        // startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if ((intent == null) || !"cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.KEY");
        final String path = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.PATH");
        String action = "cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.ERROR";
        // Both the file name and the key are required. PATH may be missing, in which case
        // setDownloaded keeps the item's existing path.
        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)) {
            try {
                // Uses the registered map when there is one, so the in-memory state and the file
                // agree.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try (FileInputStream in = openFileInput(filename)) {
                        map.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // no such cache file yet: it is written with this one item
                    }
                    // A read error other than a missing file skips this line, so a broken file is
                    // never registered.
                    AudioCacheService.registerCacheMap(filename, map);
                }
                // Checked after loading and before changing anything; a cancelled request leaves
                // both the map and the file unchanged.
                if (cancelled) {
                    action = "cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.CANCELLED";
                } else {
                    map.setDownloaded(key, path);
                    // MODE_PRIVATE replaces the file with the whole map, not just this one item.
                    try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                        map.writeTo(out);
                    }
                    action = "cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // All the extras it was given go back, so AUTOPLAY and AUTOPLAY_INTENT reach the service.
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        // Put after putExtras, so KEY and PATH hold the values read above.
        result.putExtra("cloud.lornevia.quranabdallahmatroud.extra.KEY", key);
        result.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PATH", path);
        broadcastManager.sendBroadcast(result);
    }
}
