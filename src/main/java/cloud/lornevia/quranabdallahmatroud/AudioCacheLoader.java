/*
 * Loads one cache file on the service's worker thread and reports the outcome as a local
 * broadcast. The broadcast is one of LOADED, FILE_NOT_FOUND, ERROR or CANCELLED. The map is
 * registered before LOADED is sent, so a receiver can fetch it right away with
 * AudioCacheService.getCacheMap. onDestroy, which runs on another thread, sets the volatile
 * cancelled flag that the worker reads once the file has been read.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map and registers it under that
 * name (AudioCacheService.registerCacheMap) before LOADED goes out, where AudioCacheService picks
 * it up. MERGE_AND_DELETE is handed back as received.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is stopped before its work is done.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any intent is handled, so onHandleIntent can always
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No extras to read, so nothing is broadcast in this case.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.MERGE_AND_DELETE", false);
        String action;
        // A missing or empty name is reported as ERROR; the broadcast still carries that name
        // back.
        if ((filename == null) || (filename.length() == 0)) {
            action = "cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.ERROR";
        } else {
            // This map has no delete listener. If the file holds more unkept items than the
            // default size, readFrom trims them and deletes their files without telling anyone.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                try (FileInputStream in = openFileInput(filename)) {
                    map.readFrom(in);
                }
                // Checked only after the whole file has been read. A map read while stopping is
                // thrown away and never registered.
                if (cancelled) {
                    action = "cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    action = "cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                // Kept apart from ERROR, so a receiver can tell that there is no cache file yet
                // from a read or parse failure.
                action = "cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                action = "cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // Exactly one result goes out per handled intent. It echoes FILENAME and MERGE_AND_DELETE
        // so the receiver can match it to its request.
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
        result.putExtra("cloud.lornevia.quranabdallahmatroud.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(result);
    }
}
