/*
 * Runs playlist work on an IntentService worker thread. It handles four actions: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a new playlist from four string-array resources
 * on top of the current one, SAVE writes the current playlist, and CANCEL stops work in progress.
 * Each step records a status in the status field and mirrors it into private SharedPreferences, so
 * the static getStatus helpers can report progress to other components. Results go out as local
 * broadcasts. The static currentPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it. CANCEL is caught in onStartCommand on the main thread, so it can flag the
 * loader and expander while another intent is still being handled.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24069_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced on a successful LOAD or EXPAND,
     * or through setCurrentPlaylist, and is read as the base for EXPAND and the source for SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
     * The volatile keyword makes the write visible across the two threads. Shown code only ever
     * sets it to true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile for the same reason as cancelled: onStartCommand and onDestroy change its state
     * from the main thread while the worker may be using it.
     */
    private volatile Playlist.FileStore playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * In-memory copy of the persisted status. The STATUS extras in broadcasts are read from this
     * field, so setStatus must run before any broadcast that carries it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast24069_PlaylistManager() {
        super("Podcast24069_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this service for the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.LOAD", null,
                context, Podcast24069_PlaylistManager.class);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts the saved playlist whatever its age
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the file loads without cancellation or failure and is young
     * enough. Otherwise it returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING.
     * If the loader was cancelled or failed without throwing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.FileStore();

        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && (playlistLoader.state == Playlist.FileStore.LoadState.FAILED) != true) {
                    // Example: timestamp = loadTime − 1,000 gives an age of 1,000 ms, which a
                    // maxAge of DAY_IN_MILLIS (86,400,000) accepts. A timestamp later than
                    // loadTime gives a negative age, which fails the next check unless maxAge <=
                    // 0.
                    long playlistAge = loadTime - playlistLoader.timestamp;

                    // A maxAge of zero or less skips the age check entirely.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        result = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
     * broadcast. A successful save returns early after setting SAVED and sending PLAYLIST_SAVED.
     * An IOException also falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.FileStore(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Updates the field first and then persists the status, so in-process readers and readers
     * going through preferences see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * Reads the persisted status name and returns UNKNOWN when the key is absent. A stored string
     * that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These three checks read the persisted status, not the instance field, so they work from any
     * component without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.";
    }

    /**
     * commit() writes synchronously, so the status is on disk before the next step of the handler
     * runs.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current status field. Every shown caller sets a specific error or
     * cancelled status just before calling this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // broadcastManager is assigned in onCreate, which the framework runs before any intent is
        // delivered.
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast24069_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Podcast24069_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is destroyed, a pending or running expansion is cancelled so it stops;
     * unlike the load, the expansion is cancelled regardless of the SAVING status.
     */
    @Override
    public void onDestroy() {
        // An unfinished load is cancelled unless a save is in progress
        if ((this.status != PlaylistStatus.SAVING) && playlistLoader != null && (playlistLoader.state == Playlist.FileStore.LoadState.PENDING || playlistLoader.state == Playlist.FileStore.LoadState.RUNNING)) {
            playlistLoader.state = Playlist.FileStore.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.Expander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the intent in progress. super is still called, so the CANCEL intent is
     * also queued and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.FileStore.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The framework calls this on its single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.LOAD".equals(action)) {
            // Persisted before reading, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is one day. createLoadIntent always
            // passes 0 instead.
            final long maxAge = intent.getLongExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            Playlist result;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            result = loadPlaylist(filename, maxAge);

            // Cancellation is checked after the load returns. If a result was built, it is
            // dropped, and currentPlaylist stays as it was.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (result != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before its id is read into the broadcast.
                currentPlaylist = result;
                broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // The STATUS extra tells listeners why nothing loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING if the loader failed without an exception.
                Intent broadcast = new Intent();
                broadcast.setAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist tmpPlaylist = currentPlaylist;
            String playlistId = null;
            String filename = null;
            Boolean save = false;

            // The expansion needs an existing playlist as its base. Its id, title, description,
            // image URL, author and link are carried into the new one.
            if (tmpPlaylist != null) {
                playlistId = tmpPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            // All four resource IDs must be supplied: each defaults to 0, and getStringArray
            // throws Resources.NotFoundException for an ID that does not exist.
            int filesResId = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME");

            // Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than the empty
            // string. A null filename passes this test, and savePlaylist then reports
            // ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(
                    "cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                save = true;
            }

            Playlist result = null;

            // A CANCEL that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, tmpPlaylist.id);
                return;
            } else if (tmpPlaylist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    playlistExpander = new Playlist.Expander(tmpPlaylist.id, tmpPlaylist.title);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = tmpPlaylist.description;
                        playlistExpander.imageUrl = tmpPlaylist.imageUrl;
                        playlistExpander.author = tmpPlaylist.author;
                        playlistExpander.link = tmpPlaylist.link;
                        // The four arrays are handed to addTracks together, and build() produces
                        // the expanded Playlist.
                        result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that lands during addTracks or build discards the result, even when one was
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded result. The static playlist is replaced by
                // it only below.
                AudioService.playlistExpanded(result);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (result != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before PLAYLIST_EXPANDED is sent, so receivers that
                // call getCurrentPlaylist see the new playlist.
                currentPlaylist = result;
                broadcast.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            // Saving runs after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (save) {
                savePlaylist(result, filename);
            }
        } else if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here for every SAVE intent. savePlaylist sets it again only when its
            // inputs are valid.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
}
