/*
 * Downloads one URI per queued intent to a target path and reports each stage as local broadcasts:
 * DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED. onStartCommand records
 * cancels in cancelTimes on the main thread. onHandleIntent runs the queued intents in order on
 * the worker, and download checks that same map between reads. Every broadcast carries FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME, so receivers can match it to their request.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on the worker, through TO_PATH + ".tmp"
 * which is renamed when complete. CANCEL is seen in onStartCommand on the main thread, so it
 * reaches the running download; downloads of that URI still queued are skipped.
 */
public class FileDownloader extends IntentService {
    /**
     * Minimum time between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    /**
     * When each URI was cancelled. A download of the URI started (TIMESTAMP) no later than that
     * is cancelled; the entry goes when such a download ends or the queued CANCEL is handled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate before any intent is handled, and used from the worker thread for every
     * broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as each intent arrives, while earlier intents may still be downloading on the
        // worker; recording the cancel time here lets the running loop see it at its next read.
        if ((intent != null) && "cloud.lornevia.quranabdallahmatroud.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP the cancel takes the current time and so stops every download
                // of the URI requested up to now. Example: requests stamped 1000 and 1200 with a
                // cancel at 1500 are both stopped; a request stamped 1600 is not.
                cancelTimes.put(fromUri, intent.getLongExtra("cloud.lornevia.quranabdallahmatroud.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL is queued too; onHandleIntent reports it when no download ended by it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
        final String toPath = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH");
        final String cacheFilename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.AUDIO_CACHE_FILENAME");
        // Without a URI nothing is broadcast, since receivers could not match the message.
        if ((fromUri == null) || (fromUri.length() == 0)) {
            return;
        }
        if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Nothing was running or queued for the URI (e.g. a QUEUED status kept from an
            // earlier run): its status still has to end as cancelled.
            if (cancelTimes.remove(fromUri) != null) {
                // Removing the entry here, or in the download paths, makes sure one cancel yields
                // a single CANCELLED broadcast.
                broadcast("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.CANCELLED", fromUri, toPath, cacheFilename);
            }
            return;
        }
        // A request without TIMESTAMP gets 0, so any recorded cancel of its URI stops it.
        final long timestamp = intent.getLongExtra("cloud.lornevia.quranabdallahmatroud.extra.TIMESTAMP", 0);
        // Queued before the cancel: skipped without touching the network. Removing the entry keeps
        // the CANCEL intent queued behind it from broadcasting a second time.
        if (isCancelled(fromUri, timestamp)) {
            cancelTimes.remove(fromUri);
            broadcast("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.CANCELLED", fromUri, toPath, cacheFilename);
            return;
        }
        // Checked after the cancel test, so a cancelled request without a path still reports
        // CANCELLED rather than ERROR.
        if ((toPath == null) || (toPath.length() == 0)) {
            broadcastError(fromUri, toPath, cacheFilename, getString(R.string.error_unable_to_start_download));
            return;
        }
        // Sent even when an existing file is reused without downloading.
        broadcast("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, cacheFilename);
        final File target = new File(toPath);
        // Without OVERWRITE a complete earlier copy is used as it is; partial ones are only
        // ever in the temporary file.
        if (!target.exists() || intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.OVERWRITE", false)) {
            // Non-null both for a real failure and for a cancel; the isCancelled check below tells
            // them apart.
            final String error = download(intent, fromUri, toPath, cacheFilename, timestamp);
            if (error != null) {
                if (isCancelled(fromUri, timestamp)) {
                    cancelTimes.remove(fromUri);
                    broadcast("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.CANCELLED", fromUri, toPath, cacheFilename);
                } else {
                    broadcastError(fromUri, toPath, cacheFilename, error);
                }
                return;
            }
        }
        if (isCancelled(fromUri, timestamp)) {
            // Finished just as it was cancelled: the file is complete, so it counts as downloaded.
            cancelTimes.remove(fromUri);
        }
        // Sent both for a new download and for a reused file; AUTOPLAY and AUTOPLAY_INTENT are
        // passed through from the request for the receiver.
        final Intent downloaded = createBroadcast("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, cacheFilename);
        downloaded.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", false));
        final PendingIntent autoPlayIntent = intent.getParcelableExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT");
        if (autoPlayIntent != null) {
            downloaded.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Returns null when TO_PATH holds the complete file, else why not (a cancel also ends here;
     * the caller tells the two apart). The temporary file is removed on every failure.
     */
    private String download(Intent intent, String fromUri, String toPath, String cacheFilename, long timestamp) {
        final File target = new File(toPath);
        final File temp = new File(toPath + ".tmp");
        // Missing parent folders are created; if that fails, opening the temporary file fails and
        // its message becomes the error.
        final File directory = target.getParentFile();
        if (directory != null) {
            directory.mkdirs();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Waits up to 15 s to connect and 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.ACCEPT_HEADER");
            if ((accept != null) && (accept.length() > 0)) {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request; an answer outside 2xx ends the download before any body
            // is read.
            final int responseCode = connection.getResponseCode();
            if ((responseCode < 200) || (responseCode >= 300)) {
                final String responseMessage = connection.getResponseMessage();
                return getString(R.string.download_error_http, responseCode, (responseMessage != null) ? responseMessage : "");
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            final String contentType = connection.getContentType();
            // With no content type or no list, every type is accepted.
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("cloud.lornevia.quranabdallahmatroud.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null)) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (final String type : unacceptable) {
                    if ((type != null) && mimeType.equals(type.trim().toLowerCase(Locale.US))) {
                        return getString(R.string.download_error_mime_type, mimeType);
                    }
                }
            }
            // An unknown length (-1) is sent as a total of 0.
            final long totalBytes = Math.max(0, connection.getContentLengthLong());
            long progressBytes = 0;
            long lastProgressTime = System.currentTimeMillis();
            // A first PROGRESS of 0 goes out before the body is read, so receivers learn the total
            // early.
            sendProgress(fromUri, toPath, cacheFilename, progressBytes, totalBytes);
            final InputStream in = connection.getInputStream();
            try {
                // Only the temporary file is written, so the target path never holds a partial
                // download.
                final OutputStream out = new FileOutputStream(temp);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read; a cancelled chunk is not written, and the loop
                        // ends.
                        if (isCancelled(fromUri, timestamp)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        final long now = System.currentTimeMillis();
                        // Example: 8192-byte chunks arriving every 10 ms give about one PROGRESS
                        // per 25 chunks, besides the first and last.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            sendProgress(fromUri, toPath, cacheFilename, progressBytes, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Also catches a cancel that arrived after the last read, so the finished but
            // cancelled data is discarded.
            if (isCancelled(fromUri, timestamp)) {
                temp.delete();
                return "cancelled";
            }
            // Last PROGRESS, with the full byte count, sent before the rename.
            sendProgress(fromUri, toPath, cacheFilename, progressBytes, totalBytes);
            // An older target (OVERWRITE) is removed first, so the rename puts the new file in its
            // place.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                return getString(R.string.download_error_rename, toPath);
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // Timeouts, disconnects, malformed URLs and URLs that do not open an HTTP connection
            // all end here, with the temporary file removed.
            temp.delete();
            final String message = e.getMessage();
            // Some exceptions have no message; their toString at least names the type.
            return ((message != null) && (message.length() > 0)) ? message : e.toString();
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for HTTP and MIME errors.
                connection.disconnect();
            }
        }
    }

    /**
     * Example: a cancel at 1500 stops downloads stamped 1500 or earlier, not one stamped 1501.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        final Long cancelTime = cancelTimes.get(fromUri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private Intent createBroadcast(String action, String fromUri, String toPath, String cacheFilename) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH", toPath);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath, String cacheFilename) {
        broadcastManager.sendBroadcast(createBroadcast(action, fromUri, toPath, cacheFilename));
    }

    private void sendProgress(String fromUri, String toPath, String cacheFilename, long progressBytes, long totalBytes) {
        final Intent intent = createBroadcast("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.PROGRESS", fromUri, toPath, cacheFilename);
        // Bytes written so far and the expected total; the total is 0 when the server gave no
        // length.
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String toPath, String cacheFilename, String message) {
        final Intent intent = createBroadcast("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.ERROR", fromUri, toPath, cacheFilename);
        // Either a localized text from the resources or an exception's message.
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
