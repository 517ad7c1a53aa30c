/*
 * Keeps one in-memory AudioCacheMap of audio items for the selected cache file and coordinates
 * separate worker services that download items, save, load, merge and update cache files. Callers
 * either bind and call the AudioCacheControl methods directly, or send action intents that
 * onStartCommand dispatches. Work is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * or AudioCacheUpdater, and their results come back as local broadcasts to four inner receivers.
 * Those receivers update the current map, the pending-download set and the active-download
 * counter, then re-broadcast AudioCache events to the app. A static registry shares maps by file
 * name, and lastChangeTime against lastSaveTime decides whether a save is due.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// service to control the audio cache

// all actions are delegated to internal AudioCacheMap object, which keeps all information related
// to one opened file, and loads/saves cache when requested opened file changes
public class AudioCacheService extends Service implements AudioCacheControl {

    //#region fields
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Set in onCreate; every receiver registration and every broadcast in this class goes through
     * it, so events stay inside the app process and this field is still null before onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to. An empty value means no file is selected
     * yet, which setCurrentFile treats as "adopt the new file and merge the startup map into it".
     * New downloads are tagged with this name so that results can be matched to it later.
     */
    private String currentFile = "";
    /**
     * A cache file to load once the running save ends; the saver receiver loads and clears it
     * after SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * Stamped on every status change and after a load or merge; hasUnsavedChanges compares it with
     * lastSaveTime. Example: a change at 1000 with the last save at 900 means a save is due; a
     * SAVED result at 1200 clears that until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Static, so maps outlive any one service instance; created lazily by registerCacheMap as a
     * ConcurrentHashMap and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the load or save currently in flight; used both to drop repeated requests for the
     * same file and to ignore worker broadcasts about other files. Reset to empty when a result
     * arrives and in onCreate and onDestroy.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * Optional second listener, told about each status change after the STATUS_CHANGE broadcast
     * when it is non-null.
     */
    private AudioCacheControl.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service is tracking; kept null rather than empty so that null means
     * nothing pending. The set and the counter below change in different places: addPending also
     * runs on DOWNLOADING broadcasts, while only showForeground increments activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads this service started in the foreground; when a terminal event brings it
     * to zero the service saves pending changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Given to every map the service adopts, so that a file deletion done by the map becomes a
     * DELETED broadcast on success or an ERROR broadcast with a readable message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Map used before any cache file is selected; selectFile or a merge later replaces it, and
     * onCreate re-creates it if it is null or the shared EMPTY instance.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Attached to each adopted map; turns every item status change into a dirty mark plus a
     * STATUS_CHANGE broadcast carrying the status name and the item key.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String from, CacheItem.CacheStatus status) {
            // This timestamp is what makes saveIfChanged and ONLY_IF_CHANGED saves actually write
            // the file later.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.STATUS", status.name());
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE", from);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };
    //#endregion

    //#region service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalServiceBinder wrapping this instance, so bound clients call
        // the public methods directly in the same process.
        return new LocalServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager first, because every receiver registration below needs it,
     * then the notification channel, a usable map with the status listener, and the four
     * receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification must name an existing channel; the "audio_cache" id here
        // matches the one used by getNotificationBuilder. Low importance, no badge, no lights, no
        // vibration, hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Swaps a null or shared EMPTY map for a private one, so later status and keep-flag
        // changes never go to a shared instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Hooking the listener here means status changes on the startup map are broadcast and mark
        // the cache dirty.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes. The DEFAULT category lets intents that
            // carry it match, and every broadcast in this class adds that category too.
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared so that no stale name blocks the duplicate check in startSaver.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared for the same reason, so the duplicate check in loadFile starts from a
                // clean state.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first so no worker result arrives halfway through teardown, then
     * saves pending changes, then detaches the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because saveFile hands cacheMap to startSaver and
        // startSaver does nothing with a null map.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this instance is gone, so its
            // listeners are cleared to stop callbacks reaching a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to Service; cache maps are not trimmed here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the service.
     * The intent and its action are read without null checks. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("cloud.lornevia.quranabdallahmatroud.AudioCache.action.START")) {
        } else if (action.equals("cloud.lornevia.quranabdallahmatroud.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty, saveFile
            // ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime; saveCacheIfChanged sends this form when no instance is at hand.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("cloud.lornevia.quranabdallahmatroud.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; an empty name reaching loadFile is ignored there.
            String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("cloud.lornevia.quranabdallahmatroud.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("cloud.lornevia.quranabdallahmatroud.AudioCache.action.DOWNLOAD")) {
            // Overwrite and autoplay default to false when absent, and the autoplay PendingIntent
            // may be null.
            startDownload(intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI"), intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.OVERWRITE", false), intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", false), intent.getParcelableExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("cloud.lornevia.quranabdallahmatroud.AudioCache.action.DELETE")) {
            // The boolean result is dropped; the outcome is reported by the DELETED or ERROR
            // broadcast.
            deleteDownloaded(intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }
    //#endregion

    //#region handlers
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each downloader event is acted on only when it was tagged with currentFile or its key is
         * in the current map. A DOWNLOADED event tagged with another cache file is additionally
         * forwarded to AudioCacheUpdater so that file's cache records it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Besides gating the handlers, a true value makes the terminal handlers treat the
            // download as pending even when its key is missing from pendingDownloads.
            boolean forCurrentFile = false;
            String intentFilename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.AUDIO_CACHE_FILENAME");
            if ((intentFilename != null) && intentFilename.equals(currentFile)) {
                forCurrentFile = true;
            }
            if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Example: a download tagged with file "a" while "b" is current is still
                    // tracked if "b"'s map also holds the same key.
                    boolean inCurrentCache = forCurrentFile || cacheMap.containsItem(fromUri);
                    if (inCurrentCache) {
                        String toPath = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Tracking the key here lets a later DOWNLOADED, CANCELLED or ERROR event
                        // run the counter and foreground logic for it.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A separate if rather than else-if, but an intent has one action, so at most one of
            // these branches runs.
            if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean inCurrentCache = forCurrentFile || cacheMap.containsItem(fromUri);
                    if (inCurrentCache) {
                        String toPath = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH");
                        // The keep flag is set for every finished download before its status
                        // becomes DOWNLOADED.
                        cacheMap.setKeepFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored so the bookkeeping
                                    // below still runs.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, since after removal isPending
                        // would return false.
                        boolean isPending = forCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // Nulling the emptied set keeps the rule that null means nothing
                                // pending.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started through startDownload raise the counter
                        // to 2; the first DOWNLOADED leaves 1 and the service stays in the
                        // foreground; the second reaches 0, saves if changed and removes the
                        // notification.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                // Clamping to zero means extra terminal events, such as those
                                // counted through forCurrentFile without a matching increment,
                                // cannot drive the counter negative.
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the item was found in the current map; only downloads
                    // tagged with a different cache file reach the updater.
                    if (!forCurrentFile) {
                        String toPath = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH");
                        // All of the tag, key and path must be non-empty; a missing tag or path
                        // means the event is not forwarded.
                        if ((intentFilename != null) && (intentFilename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
                            Intent updaterIntent = new Intent(AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.action.SET_DOWNLOADED");
                            // all parameters from FileDownloader are put into this intent
                            if (intent != null) {
                                // Downloader extras are copied first, so the three explicit extras
                                // below overwrite any keys with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.KEY", fromUri);
                            updaterIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PATH", toPath);
                            // On Android O and later this uses startForegroundService, so the
                            // updater must promote itself to the foreground soon after it starts;
                            // on earlier versions it is a plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean inCurrentCache = forCurrentFile || cacheMap.containsItem(fromUri);
                    if (inCurrentCache) {
                        // Both default to zero when the downloader omits them.
                        long progressBytes = intent.getLongExtra("cloud.lornevia.quranabdallahmatroud.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cloud.lornevia.quranabdallahmatroud.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // Takes the last path segment for the notification text. Example:
                            // "/x/cache/001.mp3" gives "001.mp3"; a path with only backslashes
                            // splits on the last one; a path with neither separator is used whole.
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = toPath.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                filename = toPath.substring(separatorIndex + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Reuses the shared builder, casting both byte counts to int for
                        // setProgress with a determinate bar.
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Uses the same id as startForeground, so each progress update replaces
                        // the foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean inCurrentCache = forCurrentFile || cacheMap.containsItem(fromUri);
                    if (inCurrentCache) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Unlike DOWNLOADED, the cancel and error paths touch the pending set and
                        // the counter only when the download is counted as pending.
                        boolean isPending = forCurrentFile || isPending(fromUri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean inCurrentCache = forCurrentFile || cacheMap.containsItem(fromUri);
                    if (inCurrentCache) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // A non-empty message is re-broadcast with the item key in FILE; otherwise
                        // a generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean isPending = forCurrentFile || isPending(fromUri);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to events about savingFile, so results of an earlier save that was superseded by
     * a save of another file are ignored. Every outcome clears savingFile and then starts the
     * queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Only a successful save stamps lastSaveTime; cancel and error leave the cache
                    // dirty so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        // Cleared after the call as well, because loadFile skips the request, and
                        // leaves the name set, when that file is already loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two modes: merge loads of other cache files requested by mergeFile, and normal loads
     * of currentFile requested by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // another cache file was loaded into memory; merge it with the current map,
                        // delete its file and let the merged map be saved later
                        boolean done = false;
                        // Merge requests for currentFile are not acted on here.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFile)) {
                            // Relies on a map already registered under this file name; when there
                            // is none, nothing happens and no LOADED broadcast is sent.
                            AudioCacheMap fileMap = getCacheMap(filename);
                            if (fileMap != null) {
                                fileMap.deleteListener = deleteListener;
                                fileMap.statusListener = statusListener;
                                if (fileMap != cacheMap) {
                                    if (cacheMap != null) {
                                        // The current map's items are merged into the loaded map,
                                        // which then becomes current and is registered under
                                        // currentFile, so the merged data is later saved under the
                                        // current file's name.
                                        fileMap.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = fileMap;
                                registerCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; deletion runs asynchronously and its result is
                                // not used.
                                String cacheFilePath = getFileStreamPath(filename).getAbsolutePath();
                                if (new File(cacheFilePath).exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(cacheFilePath);
                                }
                                // The flag makes mergeFile skip this file from now on, and
                                // dropping it from the registry stops it from being found by name.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                done = true;
                            }
                        }
                        if (done) {
                            // Marking a change here makes the merged map eligible for the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With continueLoading true, selectFile merges the map in use into the
                        // loaded map when they differ.
                        selectFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after selectFile, so that if selectFile finds no registered
                        // map and calls loadFile for this name, the equal loadingFile makes that
                        // call a no-op instead of a second load.
                        loadingFile = "";
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                // Only the load currently in flight is reported as cancelled.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In merge mode a missing file is just flagged so it is not requested again;
                    // no broadcast is sent.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without setting the not-found flag, so a later
                // mergeFile asks for the file again.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of AudioCacheUpdater runs started for downloads tagged with other cache
     * files, using KEY and PATH instead of the downloader's extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.PATH");
                    if (intent.getBooleanExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPending returns true only when pendingDownloads is non-null, which makes
                    // the remove call below safe from a null set.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast whether or not the key was pending; only the
                        // counter logic depends on it.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    //#endregion

    //#region private
    private void showForeground(Notification notification) {
        // Every call raises the counter, even when the service is already in the foreground; the
        // fixed id means the same notification is updated.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Makes filename current. If the registry has a map for it, that map is adopted with this
     * service's listeners and, when continueLoading is true, the map in use is merged into it;
     * otherwise an empty map is registered and a load from disk is started. currentFile changes
     * last in both paths.
     */
    private void selectFile(String filename, boolean continueLoading) {
        AudioCacheMap fileMap = getCacheMap(filename);
        if (fileMap == null) {
            // no map in memory for this file yet: start with an empty one and load it from disk
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Listeners are re-attached because maps in the static registry can outlive the
            // instance whose onDestroy cleared them.
            fileMap.deleteListener = deleteListener;
            fileMap.statusListener = statusListener;
            // mos e mergoji 2 herat nese osht e njejta map
            if ((fileMap != cacheMap) && continueLoading) {
                if (cacheMap != null) {
                    fileMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = fileMap;
        }
        currentFile = filename;
    }

    /**
     * Lets other code size its maps to match the service default without an instance.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Calls the instance directly when one is given; otherwise starts the service with SAVE_CACHE
     * and ONLY_IF_CHANGED. That intent has no FILENAME, so it saves under the running instance's
     * currentFile, and a freshly created instance with an empty currentFile saves nothing.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Always saves under currentFile; an empty currentFile makes saveFile do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveFile(currentFile);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change stamped in the same millisecond as the last save counts as
        // saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * A null map removes the key; a null or empty key is ignored without creating the registry.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, a missing key, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }
        return map;
    }

    /**
     * Built once and reused; callers change content text and progress on this same builder, so
     * values set by one caller stay on it until another replaces them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Writes "notfound_" plus the file name into the private "AudioCacheService" preferences,
     * which mergeFile reads; apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    //#endregion

    //#region methods
    public final void setCurrentFile(String filename) {
        // filename must be non-null. Example: with currentFile empty and filename "a", the startup
        // map is merged into "a"'s map. With "a" current and filename "b", "a" is registered and
        // saved, then "b" is selected without merging. The same name returns at once.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // nese osht e njta file mos boj gja
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    selectFile(filename, true);
                    return;
                }
                // Registered before saving so the saver can reach "a"'s map by name and so it is
                // reused if "a" is selected again.
                registerCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            // When cacheMap is null, the save step is skipped and the file is selected directly.
            selectFile(filename, false);
        }
    }

    /**
     * Always saves the map in use, whatever name is passed, so a SAVE_CACHE with an explicit
     * FILENAME writes the current map under that name.
     */
    private void saveFile(String filename) {
        if (filename != null && filename.length() > 0) {
            startSaver(filename, cacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                // A repeat request for the file already being saved is dropped until its result
                // clears savingFile; a request for another file replaces savingFile, so the
                // earlier save's result is then ignored.
                if (!filename.equals(savingFile)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the file name before the saver starts, making it
                    // reachable by name through getCacheMap.
                    registerCacheMap(filename, map);
                    saverIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
                    savingFile = filename;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading; the result
     * arrives in AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
                loadingFile = filename;
                // Started with plain startService, unlike the saver, which is started as a
                // foreground service.
                startService(loaderIntent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Forwards to the map in use and does nothing when there is none, as do the other setters
     * below.
     */
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Asks the loader to load another cache file in merge mode, unless the preferences flag it as
     * not found or it is the current file; AudioCacheLoaderReceiver then merges and deletes it.
     * filename must be non-null.
     */
    public final void mergeFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
                    loaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * ArraySet keeps the usually small pending set compact; a duplicate key is stored once.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Never overwrites and passes no autoplay intent.
     */
    public final boolean startDownload(String fromUri, boolean autoPlay) {
        return startDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present (unless
     * overwrite is set), or a download was started. Returns false when there is no map, the key is
     * empty, or there is no network connection.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean result = false;
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap != null) {
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!overwrite) {
                        // Example: an item marked downloaded whose file was removed from disk
                        // falls through and is downloaded again.
                        if (cacheMap.isDownloaded(fromUri)) {
                            String absolutePath = cacheMap.getFilePath(fromUri);
                            File cacheFile = new File(absolutePath);
                            if (cacheFile.exists()) {
                                // A cache hit sets READY and broadcasts ALREADY_IN_CACHE without
                                // touching the foreground state or the counter.
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastAlreadyInCache(fromUri, absolutePath);
                                result = true;
                            }
                        }
                    }
                    if (!result) {
                        // When offline, nothing changes and the method returns false with no
                        // broadcast.
                        if (NetworkChecker.isConnected()) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                            String cacheDirectory = cacheMap.getCacheDirectory();
                            File directory = new File(cacheDirectory);
                            // The result of mkdirs is not checked; an existing directory leaves it
                            // false.
                            directory.mkdirs();
                            String tempPath = cacheMap.getTempPath(fromUri);
                            // The temporary path is stored on the item before the downloader
                            // starts.
                            cacheMap.setTempPath(fromUri, tempPath);
                            Intent downloaderIntent = new Intent(this, FileDownloader.class);
                            downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", fromUri);
                            downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                            downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.ACCEPT_HEADER", "audio/*");
                            downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", autoPlay);
                            // The tag lets the receivers tell later results apart after the user
                            // switches files, routing them to AudioCacheUpdater instead.
                            downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUDIO_CACHE_FILENAME", currentFile);
                            downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoPlayIntent != null) {
                                downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            }
                            downloaderIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.OVERWRITE", false);
                            // The downloader is given "text/html" as a type it must not accept.
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            downloaderIntent.putStringArrayListExtra("cloud.lornevia.quranabdallahmatroud.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            // The service goes to the foreground and the counter rises before the
                            // downloader starts; the key becomes pending only after startService
                            // returns.
                            showForeground(getNotificationBuilder().setContentText("").build());
                            startService(downloaderIntent);
                            addPending(fromUri);
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns -1 when there is no map in use.
     */
    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    /**
     * Returns NONE when there is no map in use.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map in use.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    /**
     * Returns an empty string without a map, as getFilePath and getLocalName do.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getLocalName(String key) {
        if (cacheMap != null) {
            return cacheMap.getLocalName(key);
        }
        return "";
    }

    /**
     * Returns true as soon as the key is known as downloaded, before any asynchronous delete
     * finishes; the real outcome comes as a DELETED or ERROR broadcast. When the file is already
     * gone, the item is reset at once and no broadcast is sent.
     */
    public final boolean deleteDownloaded(String key) {
        boolean result = false;
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getFilePath(key);
            if ((path != null) && (path.length() > 0)) {
                FileDeleter task = null;
                if (new File(path).exists()) {
                    task = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // Reads the cacheMap field when the callback runs, not when the
                                // delete was requested.
                                cacheMap.setKeepFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                } else {
                    cacheMap.setKeepFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
                if (task != null) {
                    task.execute(path);
                }
            }
            // Also true when the stored path is empty and nothing was deleted.
            result = true;
        }
        return result;
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled; the downloader answers with a
     * CANCELLED broadcast handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheItem.CacheStatus status = cacheMap.getStatus(key);
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", key);
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TIMESTAMP", System.currentTimeMillis());
                    // Tagged with currentFile so the answering broadcast matches the current
                    // cache.
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Does nothing when there is no map in use.
     */
    public final void setKeepFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setKeepFlag(key, flag);
        }
    }
    //#endregion

    //#region broadcasts
    final void broadcastLoaded(String filename) {
        // LOADED carries a cache file name, not an item key, and is sent after both normal and
        // merge loads.
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, so FILENAME is a cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by startDownload on a cache hit, with the existing file's absolute path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader and updater receivers, so listeners see one event per finished
     * download whichever path it took.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a successful deletion, whether started by deleteDownloaded or reported by a map
     * through deleteListener.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; listeners tell them apart by the ERROR_MESSAGE
     * extra and a non-empty FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE", message);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when a load or save fails or a
     * download error has no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    //#endregion

}
