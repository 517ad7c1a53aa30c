/*
 * Runs one cycle per track. playTrack releases any old MediaPlayer, creates a new one with the
 * three listeners, picks its source in setDataSource and calls prepareAsync. onPrepared then
 * starts or holds the player, and onCompletion asks the playlist for the next index. Each listener
 * first checks that the callback comes from the current mediaPlayer, so late events from a
 * released player are dropped. A PLAY for another playlist waits in pendingPlayRequest until the
 * static hand-over delivers that playlist on the main thread.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer. The screens bind to it to read its state
 * and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. A downloaded item plays its
 * cached file, an asset item plays from the APK, any other item is streamed from its URI. Every
 * change is broadcast through LocalBroadcastManager for the screens' receivers.
 */
public class AudioService extends Service {

    /**
     * Paused also covers a player prepared with startWhenPrepared false, which was paused before
     * it could start.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The live instance, set in onCreate and cleared in onDestroy. The playlist manager hands
     * playlists to it through the static playlistLoaded and playlistExpanded.
     */
    private static volatile AudioService instance;

    /**
     * Taken from the START and PLAY intents and echoed in every state broadcast; nothing in this
     * class branches on it.
     */
    public int playerType;
    /**
     * Index of the last loaded track, -1 before the first. playTrack compares against it to decide
     * whether to send TRACK_CHANGED. It is volatile so reads from other threads see the latest
     * write.
     */
    public volatile int currentTrackIndex = -1;
    public volatile PlaybackState state = PlaybackState.Stopped;

    /**
     * Replaced only through setPlaylist. While it is null, PLAY reports error_no_playlist and NEXT
     * and PREVIOUS do nothing.
     */
    private volatile Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * The item loaded in mediaPlayer; it stays set after a stop so the Stopped broadcast still
     * names it.
     */
    private AudioItem playerItem;
    /**
     * True only between onPrepared and the next releasePlayer. Calls such as getCurrentPosition
     * are made only while it holds.
     */
    private boolean prepared;
    /**
     * False when a pause arrives while preparing: the player is then prepared but not started.
     */
    private boolean startWhenPrepared;
    /**
     * Milliseconds to seek to once the player is prepared; 0 or less starts at the beginning.
     */
    private int pendingSeek;
    private boolean streaming;
    private boolean playingLocalFile;
    /**
     * When false, setState still records the state and copies it to the playlist, but sends no
     * STATE_CHANGED.
     */
    private boolean notifyStateChanges = true;
    private boolean playlistActive;
    private String nowPlayingText;
    /**
     * A PLAY for a playlist this service does not hold yet; it is played once the playlist
     * manager hands over that playlist.
     */
    private Intent pendingPlayRequest;
    /**
     * Bound to the main looper in onCreate; position updates and playlist hand-overs both run
     * through it.
     */
    private Handler handler;

    /**
     * Broadcasts the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // This check ends the loop by itself once playback is paused, stopped or released, so
            // a stale post just stops.
            if (prepared && state == PlaybackState.Playing) {
                broadcastPosition(mediaPlayer.getCurrentPosition());
                handler.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A callback from a released player is ignored, because mediaPlayer has already been
            // replaced or cleared.
            if (mp != mediaPlayer) {
                return;
            }
            prepared = true;
            // Example: a PLAY with SEEK_TO 90000 stores 90000, and playback starts 90 seconds in.
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
            }
            // Cleared so that a later resume does not seek again.
            pendingSeek = 0;

            if (startWhenPrepared) {
                mp.start();
                setState(PlaybackState.Playing);
                startPositionUpdates();
            } else {
                setState(PlaybackState.Paused);
                // No timer runs while paused, so this single broadcast tells the screens where the
                // held track stands.
                broadcastPosition(mp.getCurrentPosition());
            }
        }
    };

    /**
     * At a track's end the playlist picks the next index by its repeat mode and play order; -1
     * means the end of the list, and playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            // The finished item starts from the beginning next time
            broadcastPosition(0);
            // Released first, so a repeated track is loaded again rather than taken as resumed
            releasePlayer();

            // With no playlist there is nothing to advance to, so -1 ends playback.
            final int nextIndex = (playlist != null) ? playlist.next(Playlist.AdvanceTrigger.TRACK_COMPLETED) : -1;
            if (nextIndex == -1) {
                setState(PlaybackState.Stopped);
            } else {
                playTrack(nextIndex, 0);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != mediaPlayer) {
                return true;
            }
            // Read before stopPlayback. playerItem outlives the release, and the empty string
            // covers the case of no item.
            final String itemUri = (playerItem != null) ? playerItem.uri : "";
            // Stopped first, so the error is the last thing the screens show
            stopPlayback();
            broadcastError(getString(R.string.error_message, itemUri + " (" + what + ", " + extra + ")"));
            // Handled here, so the player does not also report a completion
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which callers reach the
        // public getters.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Set only after the handler exists, because handOver posts to service.handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The static field is cleared only while it still points at this service.
        if (instance == this) {
            instance = null;
        }
        // Stops the once-a-second broadcasts before the player they read from is released.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions match by exact string. An unknown action changes nothing and only returns
        // START_NOT_STICKY.
        final String action = intent.getAction();

        if ("cloud.lornevia.quranabdallahmatroud.audio.action.START".equals(action)) {
            // When the extra is absent, the previous playerType stays.
            playerType = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", playerType);
        } else if ("cloud.lornevia.quranabdallahmatroud.audio.action.PLAY".equals(action)) {
            playerType = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", playerType);
            final String playlistId = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYLIST_ID");

            // A request for another playlist waits until the manager has loaded that one
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent);
            } else {
                // Drops any older waiting request, so a playlist that arrives later cannot replace
                // this direct PLAY.
                pendingPlayRequest = null;
                playTrack(intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", -1),
                        intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_TO", 0));
            }
        } else if ("cloud.lornevia.quranabdallahmatroud.audio.action.PAUSE".equals(action)) {
            pausePlayback();
        } else if ("cloud.lornevia.quranabdallahmatroud.audio.action.STOP".equals(action)) {
            // Clearing it keeps a playlist that arrives after the STOP from starting playback.
            pendingPlayRequest = null;
            stopPlayback();
        } else if ("cloud.lornevia.quranabdallahmatroud.audio.action.NEXT".equals(action)) {
            if (playlist != null) {
                // Unlike onCompletion, this passes the MANUAL trigger, and a -1 stops the player
                // instead of leaving it loaded.
                final int nextIndex = playlist.next(Playlist.AdvanceTrigger.MANUAL);
                if (nextIndex == -1) {
                    stopPlayback();
                } else {
                    playTrack(nextIndex, 0);
                }
            }
        } else if ("cloud.lornevia.quranabdallahmatroud.audio.action.PREVIOUS".equals(action)) {
            if (playlist != null) {
                final int previousIndex = playlist.previous();
                if (previousIndex == -1) {
                    stopPlayback();
                } else {
                    playTrack(previousIndex, 0);
                }
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service until a
        // new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Remembers the PLAY request and sends its PLAYLIST_LOAD_INTENT, so the playlist manager loads
     * the playlist and hands it over through playlistLoaded.
     */
    private void requestPlaylist(final Intent playIntent) {
        // Stored before send, so the hand-over that the load triggers finds it. Both failure paths
        // clear it again.
        pendingPlayRequest = playIntent;

        final PendingIntent loadIntent = playIntent.getParcelableExtra(
                "cloud.lornevia.quranabdallahmatroud.extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent == null) {
            pendingPlayRequest = null;
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlayRequest = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Called on the main thread with a playlist the manager loaded or expanded. A waiting PLAY for
     * that playlist id takes it over and plays.
     */
    private void onPlaylistArrived(final Playlist arrived) {
        // With nothing waiting, a loaded or expanded playlist is ignored here and the current
        // playlist stays.
        final Intent request = pendingPlayRequest;
        if (request == null) {
            return;
        }
        final String playlistId = request.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYLIST_ID");
        // Hand-overs of other playlists arrive here too and are skipped until the requested id
        // appears.
        if (playlistId == null || !playlistId.equals(arrived.id)) {
            return;
        }
        pendingPlayRequest = null;

        // Set before playTrack, which reads the item from this.playlist.
        setPlaylist(arrived);
        playTrack(request.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", -1),
                request.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_TO", 0));
    }

    private static void handOver(final Playlist arrived) {
        // Read once into a local, so the check and the post use the same instance even if
        // onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (service == null || arrived == null) {
            return;
        }
        // The manager calls from its worker thread; the player lives on the main thread
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, since the service may have been destroyed
                // between the post and the run.
                if (instance == service) {
                    service.onPlaylistArrived(arrived);
                }
            }
        });
    }

    public static void playlistLoaded(final Playlist p) {
        handOver(p);
    }

    public static void playlistExpanded(final Playlist p) {
        handOver(p);
    }

    /**
     * Plays the playlist's item at trackIndex from seekTo milliseconds. An index of -1 means the
     * playlist's current index. A PLAY for the track that is already loaded resumes it when paused
     * and leaves it alone while preparing or playing.
     */
    private void playTrack(int trackIndex, final int seekTo) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: a playlist with current index -1 and three items plays item 0.
        if (trackIndex == -1) {
            trackIndex = playlist.getCurrentIndex();
            if (trackIndex == -1 && playlist.size() > 0) {
                trackIndex = 0;
            }
        }
        final AudioItem audioItem = playlist.getItem(trackIndex);
        // An index with no item returns quietly, without an error broadcast.
        if (audioItem == null) {
            return;
        }

        // All four conditions must hold to count as the same track. A stopped service, another
        // index or a different item reloads the player from scratch.
        if (mediaPlayer != null && state != PlaybackState.Stopped && trackIndex == currentTrackIndex
                && AudioItem.isSame(audioItem, playerItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (state == PlaybackState.Paused) {
                resumePlayback();
            }
            return;
        }

        // The old player is released before the new one is created, so its late callbacks fail the
        // mp != mediaPlayer checks.
        releasePlayer();

        playlist.setCurrentIndex(trackIndex);
        // Computed before currentTrackIndex is overwritten. Replaying the same index after a stop
        // therefore sends no TRACK_CHANGED.
        final boolean trackChanged = (trackIndex != currentTrackIndex);
        currentTrackIndex = trackIndex;
        playerItem = audioItem;
        pendingSeek = seekTo;
        // Reset on every load, so a pause during an earlier preparation does not carry over.
        startWhenPrepared = true;

        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Assigned before setDataSource, so the failure path's stopPlayback releases this player.
        mediaPlayer = player;

        if (trackChanged) {
            final Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.broadcast.TRACK_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", trackIndex);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // Sent before preparing, so the title shows while a stream is still buffering. It is sent
        // only when the text changes.
        updateNowPlayingText();

        try {
            setDataSource(player, audioItem);
        } catch (IOException | RuntimeException e) {
            stopPlayback();
            broadcastError(getString(R.string.error_message, audioItem.uri + " (" + e.getMessage() + ")"));
            return;
        }

        // Preparing is set before prepareAsync; onPrepared then moves the state to Playing or
        // Paused.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * The cached copy when the item is downloaded and its file is present, the APK asset for an
     * asset item, otherwise the item's URI (a stream for remote items).
     */
    private void setDataSource(final MediaPlayer player, final AudioItem audioItem) throws IOException {
        // The cache is checked first, so a downloaded remote item plays from disk even though its
        // type is FILE.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isDownloaded(audioItem.uri)) {
            final String filePath = cacheMap.getFilePath(audioItem.uri);
            // A record marked downloaded whose file is gone falls through to the asset or URI
            // branch.
            if (filePath != null && filePath.length() > 0 && new File(filePath).exists()) {
                player.setDataSource(filePath);
                playingLocalFile = true;
                return;
            }
        }

        if (audioItem.isAsset()) {
            final String folder = playlist.folder;
            // Example: folder "audio" and uri "001.mp3" open the asset "audio/001.mp3"; with an
            // empty folder it opens "001.mp3".
            final String assetPath = (folder == null || folder.isEmpty()) ? audioItem.uri : folder + "/" + audioItem.uri;
            final AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // Closed whether setDataSource succeeds or throws.
                descriptor.close();
            }
            return;
        }

        player.setDataSource(audioItem.uri);
        playingLocalFile = audioItem.isLocalFile();
        // An asset returns earlier, so both flags keep the false that releasePlayer set. Here,
        // anything not local counts as streaming.
        streaming = !playingLocalFile;
    }

    private void resumePlayback() {
        // An unprepared player means the pause came during preparation. Setting startWhenPrepared
        // again lets onPrepared start it.
        if (prepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            startPositionUpdates();
        } else {
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
        }
    }

    /**
     * Pausing while preparing keeps the player from starting once it is prepared.
     */
    private void pausePlayback() {
        // The prepared check guards the MediaPlayer calls. In Stopped or Paused, a PAUSE does
        // nothing.
        if (state == PlaybackState.Playing && prepared) {
            mediaPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            broadcastPosition(mediaPlayer.getCurrentPosition());
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // Removed first, so the updater can never read a released player.
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            final MediaPlayer player = mediaPlayer;
            // Cleared before release, so any callback from the released player fails the mp !=
            // mediaPlayer check.
            mediaPlayer = null;
            player.release();
        }
        prepared = false;
        streaming = false;
        playingLocalFile = false;
        pendingSeek = 0;
    }

    private void startPositionUpdates() {
        // Removed before posting, so two loops never run at once; the first position goes out
        // immediately.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * Records the state, copies it into the playlist and broadcasts it unless state broadcasts
     * are switched off.
     */
    private void setState(final PlaybackState newState) {
        // A repeated state sends nothing, so receivers see only real transitions.
        if (newState == state) {
            return;
        }
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        if (notifyStateChanges) {
            final Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.broadcast.STATE_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.STATE", newState.name());
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", playerType);
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.CURRENT_ITEM",
                    playerItem != null ? playerItem : getCurrentItem());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void broadcastPosition(final int position) {
        // With nothing loaded there is no URI to report, so nothing is sent.
        if (playerItem == null) {
            return;
        }
        final Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE", playerItem.uri);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_POSITION", position);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void updateNowPlayingText() {
        final String text = getNowPlayingText();
        // The first call always broadcasts, because nowPlayingText starts as null.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            final Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TITLE", text);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist without touching the player. When the new object is the same playlist
     * (same id) it takes over the current track and playback state; a stopped service forgets the
     * item of another playlist.
     */
    public void setPlaylist(final Playlist p) {
        final Playlist previous = playlist;
        playlist = p;
        // Setting the first playlist, null, or the same object again changes nothing else.
        if (p == null || previous == null || p == previous) {
            return;
        }
        if (p.isSamePlaylist(previous)) {
            if (p.getCurrentIndex() != -1) {
                currentTrackIndex = p.getCurrentIndex();
            }
            // Carries the running state into the new object, because setState wrote it only into
            // the previous one.
            p.playbackState = state;
        } else if (state == PlaybackState.Stopped) {
            // Without this, getCurrentItem and the Stopped broadcasts would keep naming an item
            // from the old list.
            playerItem = null;
        }
    }

    public void setNotifyStateChanges(final boolean notify) {
        notifyStateChanges = notify;
    }

    public void setPlaylistActive(final boolean active) {
        playlistActive = active;
    }

    public String getPlayAction() {
        return "cloud.lornevia.quranabdallahmatroud.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "cloud.lornevia.quranabdallahmatroud.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "cloud.lornevia.quranabdallahmatroud.audio.action.STOP";
    }

    public String getNextAction() {
        return "cloud.lornevia.quranabdallahmatroud.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "cloud.lornevia.quranabdallahmatroud.audio.action.PREVIOUS";
    }

    /**
     * Milliseconds into the loaded track, or -1 when no player is prepared.
     */
    public int getPosition() {
        if (prepared && mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Length of the loaded track in milliseconds, 0 when unknown.
     */
    public int getDuration() {
        if (prepared && mediaPlayer != null) {
            // Clamped at 0, because MediaPlayer reports -1 when the length is not available, as
            // for many streams.
            return Math.max(mediaPlayer.getDuration(), 0);
        }
        return 0;
    }

    /**
     * Seeks the prepared player and broadcasts the new position; while preparing, the position is
     * kept for the start.
     */
    public void seekTo(final int ms) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(ms);
            broadcastPosition(ms);
        } else if (state == PlaybackState.Preparing || (state == PlaybackState.Paused && mediaPlayer != null)) {
            pendingSeek = ms;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared && mediaPlayer != null;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingLocalFile() {
        return playingLocalFile;
    }

    public boolean isActive() {
        // Preparing alone does not count as active until the player is prepared.
        return isPrepared() || state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The item in the player while one is loaded, otherwise the playlist's current item, or
     * AudioItem.empty() when there is none.
     */
    public AudioItem getCurrentItem() {
        // While stopped, playerItem may still hold the previous item, so the playlist's current
        // item is used instead.
        if (state != PlaybackState.Stopped && playerItem != null) {
            return playerItem;
        }
        final Playlist p = playlist;
        if (p != null) {
            final AudioItem audioItem = p.getCurrentItem();
            if (audioItem != null) {
                return audioItem;
            }
        }
        return AudioItem.empty();
    }

    /**
     * The current item's title (its URI when it has none), or R.string.no_track.
     */
    public String getNowPlayingText() {
        final AudioItem audioItem = getCurrentItem();
        // getCurrentItem falls back to the empty item, whose "" uri lands here and gives no_track.
        if (audioItem == null || audioItem.uri == null || audioItem.uri.isEmpty()) {
            return getString(R.string.no_track);
        }
        if (audioItem.title != null && !audioItem.title.isEmpty()) {
            return audioItem.title;
        }
        return audioItem.uri;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for the next playlist.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        if (playlist != null && playlist.playOrder != null) {
            return playlist.playOrder;
        }
        // The default reported when there is no playlist or no order set.
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    public int getPlayerType() {
        return playerType;
    }
}
