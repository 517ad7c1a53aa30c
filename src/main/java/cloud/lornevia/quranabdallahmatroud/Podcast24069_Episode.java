/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download and delete its audio. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for download status and saved positions, and it registers three local
 * broadcast receivers. onStop releases both bindings and all three receivers. trackIndex picks the
 * episode within playlist, and showTrack fills the views from that item before syncing cache
 * status, menus and player state. Broadcasts from the player, the file downloader and the cache
 * update the status text, seek bar, play/pause buttons and menu visibility whenever they name the
 * shown file or track.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides AndromoActivity hooks for the toolbar, colour swatch, parent navigation, ads and
 * analytics. Its state lives in instance fields that the service connections, receivers and click
 * handlers all read and write; Android delivers these callbacks on the main thread.
 */
public class Podcast24069_Episode extends AndromoActivity {

    /**
     * Shared by every instance; isParentReachable asks it whether up navigation is possible,
     * passing the "material" argument.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Position of this podcast's class name in the parent class array. It is -1 until onCreate
     * searches for it, and stays -1 when no entry matches.
     */
    int parentClassIndex = -1;

    /**
     * Static gate for the download features. onPrepareOptionsMenu hides download, cancel and
     * delete unless it is true, and onCreateContextMenu adds the two download entries only when it
     * is true.
     */
    private static boolean canDownload;

    /**
     * Index of the shown episode within playlist; -1 means none. showTrack sets it only after
     * playlist.getItem returns an item, and onSaveInstanceState stores it under "Track" so it
     * survives recreation.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item. When true, the item is pinned to the
     * toolbar with a share icon.
     */
    private boolean shareEnabled = false;

    /**
     * Decides how the play button treats a remote item that is not downloaded. STREAM plays it at
     * once; any other mode starts a download instead. onStart reloads it from PodcastPreferences
     * each time.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Posts the delayed status restore that follows a delete broadcast.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Tint for the play and pause icons and the header texts. applyToolbarColor replaces it,
     * except when a white foreground meets a theme attribute that resolves to 0; this start value
     * then stays.
     */
    private int accentColorValue = 0xdfffffff;

    /**
     * Both listeners are single reused instances. updatePlayPauseButtons swaps one or the other
     * onto buttonsView, so a tap on the button area does the opposite of the current playback
     * state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters it and sets the field back to null, so a start/stop
     * pair never registers a receiver twice.
     */
    private AudioServiceReceiver playerReceiver;
    
    private FileDownloaderReceiver downloadReceiver;
    
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Set from the binder when the connection comes up, and cleared on disconnect or in onStop.
     * Every use checks it for null, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService playerService;
    /**
     * playerBound turns true once connected. playerBindRequested turns true at the bindService
     * call, so onStart does not request a second binding while one is pending. onStop also unbinds
     * a binding that never connected.
     */
    private boolean playerBound;
    private boolean playerBindRequested;
    
    /**
     * Uses the same bound/requested pattern as the player fields, for the cache service that holds
     * per-file download status and saved positions.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Obtained in onCreate. All three receivers register on it, so they only receive broadcasts
     * sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The episode list shown. onServiceConnected may swap in the service's own instance when both
     * describe the same list; current index and current item then come straight from the service's
     * copy.
     */
    private Playlist playlist;
    
    /**
     * Handles captured in onCreateOptionsMenu. They stay null until the menu is built, and every
     * visibility updater skips them until then.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Views found lazily with findViewById. onStop clears statusText and seekBar, and they are
     * looked up again on their next use.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Flipped by the blink runnable, so the current time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. If get returns null, the method returns
            // early and the connection is not marked bound.
            LocalServiceBinder binder = (LocalServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            if (playerService == null) {
                return;
            }
            
            playerBound = true;

            // The seek bar is filled from the service before the playlist decision below, so time
            // and buttons show the service's state right away.
            updateSeekBar();
            
            // With a playlist already loaded, this decides which list the service keeps. An empty
            // service receives ours. An equivalent list makes this screen adopt the service's
            // instance. A different list replaces the service's one only when the service is not
            // preparing, playing or paused, so a list in active use elsewhere keeps playing.
            if (playlist != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                }

                // The goto item depends on which playlist the service now holds, so the options
                // menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the track shown here, and its current item matches
                // this playlist's current item, the time text starts blinking to mark the pause.
                if ((playerService != null) && (playlist.getCurrentIndex() == trackIndex) && (playerService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        AudioItem currentPlayingItem = playerService.getCurrentItem();
                        if (audioItem.matches(currentPlayingItem)) {
                            startBlinking();
                        }
                    }
                }
                
            } else {
                // No playlist yet: the service's playlist is adopted when it has items, its player
                // type is 2, and it was recorded for this activity. The record matches by exact
                // class name or by the class name containing the stored activity name. Its current
                // track is then shown.
                Playlist servicePlaylist = playerService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (playerService.getPlayerType() == 2)) {
                    String activityClassName = Podcast24069_Episode.this.getClass().getName();
                    if ((activityClassName.equals(servicePlaylist.activityClassName)) || (activityClassName.contains(servicePlaylist.activityName))) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process goes away, not on unbindService. The
            // fields are cleared so later calls do not reach a dead reference.
            playerBound = false;
            playerService = null;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalServiceBinder binder = (LocalServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            
            if (cacheService != null) {
                // Selects the shared cache file, then merges this podcast's own cache file into
                // it. The cache receiver refreshes the menus on LOADED broadcasts for either of
                // these two names.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeFile("Podcast24069_cache.dat");
                
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The status text and saved position for the shown track can only be read
                        // now, because the cache was unbound when showTrack ran.
                        refreshCacheStatus(audioItem.uri);
                        
                        // If the player is on this track in an equivalent playlist, its live
                        // position (set by updateSeekBar) takes precedence. Otherwise the position
                        // stored in the cache is restored onto the seek bar.
                        boolean usedProgressFromService = false;
                        if (playerService != null) {
                            Playlist servicePlaylist = playerService.getPlaylist();
                            if ((playlist.isSamePlaylist(servicePlaylist)) && (playerService.currentTrackIndex == trackIndex)) {
                                usedProgressFromService = true;
                            }
                        }
                        
                        if (!usedProgressFromService) {
                            restoreCachedProgress(audioItem.uri);
                        }
                    }

                    // Download, cancel and delete visibility all depend on the cache, so they are
                    // recomputed once it is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    
    /**
     * Each run flips currentTimeText between visible and invisible. When the text view is missing
     * it does nothing, and the flag keeps its value.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Podcast24069_Episode.this.currentTimeText != null) {
                Podcast24069_Episode.this.currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = (blinkVisible == false);
            }
        }
    });

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // An opaque white background leaves the header and controls at their layout
        // colors. The foreground is still applied.
        if (bgColor != Color.WHITE) {

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(bgColor);
            }

            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(bgColor);
            }
        }

        applyToolbarColor(fgColor);
    }

    /**
     * A white foreground counts as "no swatch colour". In that case the tint becomes the colour
     * that contrasts with the toolbar theme's colour, but only when that attribute resolves to
     * non-zero. Any other foreground becomes the tint directly. The tint is applied to the play
     * and pause icons with SRC_IN, which keeps each icon's shape but replaces its colour, and to
     * five header and control texts.
     */
    private void applyToolbarColor(int fgColor) {
        if (fgColor == Color.WHITE) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int toolbarStyle = ThemeUtils.getThemeColor(this, themeAttr);
                fgColor = ThemeUtils.getContrastingColor(toolbarStyle);
                this.accentColorValue = fgColor;

            }
        } else {
            this.accentColorValue = fgColor;
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.accentColorValue);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.accentColorValue);
        }

        TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.accentColorValue);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.accentColorValue);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.accentColorValue);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast24069_Episode.navigationHelper.canNavigateUp(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities. onCreate searches the same array for this
        // podcast's class to set parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24069_activity_title);

        // The controls come from a ViewStub. With the inflated id set to NO_ID, the inflated root
        // keeps the id from its own layout instead of taking an id from the stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are bound once and registered for the context menu, so a long press on play,
        // pause or the button area opens the episode's play and download menu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find the position of the podcast activity among the parent activity classes
        if (parentClassIndex == -1) {
            // Each array is scanned for an entry that, prefixed with the package name and a dot,
            // equals this podcast's full class name. The labeled break leaves both loops on the
            // first hit. For package "cloud.lornevia.quranabdallahmatroud" and entries {"Main",
            // "Podcast24069"}, the match is at position 1, so parentClassIndex becomes 1.
            int[] classArrayIds = {R.array.activity_000_classes};
            int index = -1;
            search:
            for (int classArrayId : classArrayIds) {
                String[] classNames = getResources().getStringArray(classArrayId);
                String packagePrefix = getPackageName() + ".";
                for (int position = 0; position < classNames.length; position++) {
                    if ("cloud.lornevia.quranabdallahmatroud.Podcast24069".equals(packagePrefix + classNames[position])) {
                        index = position;
                        break search;
                    }
                }
            }
            parentClassIndex = index;
        }

        // Reads back the index stored by onSaveInstanceState. The track is drawn once a playlist
        // exists, which onStart fetches before calling showTrack.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24069_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedTrack);
            }
        }

        // Loads the content ad into its layout; onDelayedAdLoad repeats this call later.
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White, so the accent comes from the theme until a swatch arrives.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Starts the shown track; the path depends on where its audio is. The bound player is first
     * given this playlist and marked active. Local files and assets play at once. An enabled
     * remote item needs the cache service: a downloaded one plays from the cache; otherwise STREAM
     * mode streams it, and other modes request a download with true as the second argument (the
     * plain Download menu passes false). Each path first stores the seek bar position for the
     * file, so playback resumes there.
     */
    private void playCurrentTrack(PlayMode playMode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 2;
                playerService.setPlaylistActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {

                if ((audioItem.isLocalFile()) || (audioItem.isAsset())) {

                    // The play intent carries the track index, player type 2 and the seek bar
                    // position. bindPlayerService starts the service with it.
                    Intent playerIntent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", trackIndex);
                    playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 2);
                    int seekToPosition = getSeekProgress();
                    playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_TO", seekToPosition);

                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekToPosition);
                    }

                    // Local and asset playback is labelled PLAYING immediately, before the service
                    // reports any state.
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);

                    bindPlayerService(playerIntent);

                } else if ((!audioItem.isDisabled()) && (audioItem.isRemote())) {

                    if (cacheService != null) {

                        // A downloaded remote item plays like a local one. It is labelled
                        // STREAMING only when the service is already streaming this same file, and
                        // PLAYING otherwise.
                        if (cacheService.isDownloaded(audioItem.uri)) {

                            Intent playerIntent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", trackIndex);
                            playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 2);
                            int seekToPosition = getSeekProgress();
                            playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_TO", seekToPosition);

                            cacheService.setProgress(audioItem.uri, seekToPosition);

                            boolean streaming = false;
                            if (playerService != null) {
                                String currentFileName = playerService.getCurrentItem().uri;
                                if (isCurrentFile(currentFileName) && playerService.isStreaming()) {
                                    streaming = true;
                                }
                            }
                            CacheItem.CacheStatus status = streaming
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING;
                            showCacheStatus(status);

                            bindPlayerService(playerIntent);

                        } else if (playMode == PlayMode.STREAM) {
                            Intent playerIntent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", trackIndex);
                            playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 2);
                            int seekToPosition = getSeekProgress();
                            playerIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_TO", seekToPosition);

                            cacheService.setProgress(audioItem.uri, seekToPosition);

                            boolean playingLocal = false;
                            if (playerService != null) {
                                String currentFileName = playerService.getCurrentItem().uri;
                                if (isCurrentFile(currentFileName) && playerService.isPlayingLocalFile()) {
                                    playingLocal = true;
                                }
                            }
                            CacheItem.CacheStatus status = playingLocal
                                    ? CacheItem.CacheStatus.PLAYING
                                    : CacheItem.CacheStatus.STREAMING;
                            showCacheStatus(status);

                            bindPlayerService(playerIntent);

                        } else if (isDownloadable(audioItem.uri)) {
                            String currentItemFile = audioItem.uri;
                            if ((currentItemFile != null) && (currentItemFile.length() > 0)) {

                                // Storage availability is checked before the download is
                                // requested. A missing storage and a refused download are each
                                // reported with a long toast.
                                boolean externalStorageAvailable = NetworkChecker.isExternalStorageAvailable();
                                if (externalStorageAvailable) {
                                    int seekToPosition = getSeekProgress();
                                    cacheService.setProgress(audioItem.uri, seekToPosition);

                                    if (!cacheService.startDownload(currentItemFile, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }

                            }
                        }

                    } else {
                        // Without the cache service a remote item cannot be resolved, so the user
                        // only sees an error toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }

                }

            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown file. The menu is rebuilt
     * only when one of them changed, so frequent callers such as progress broadcasts do not force
     * constant rebuilds. Download shows for a remote, not yet downloaded, downloadable file;
     * cancel shows while it is downloading; delete shows once a remote file is downloaded.
     * Invalidation triggers onPrepareOptionsMenu, which sets the same items again by its own
     * rules.
     */
    private void updateMenuItems() {

        if ((cacheService != null) && (playlist != null)) {

            boolean menuItemsChanged = false;

            String currentItemFile = getCurrentItemFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = ((audioItem != null) && (audioItem.isRemote()) && (!cacheService.isDownloaded(currentItemFile)));

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = ((remoteNotCached) && (isDownloadable(currentItemFile)));
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuItemsChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = ((remoteNotCached) && (isDownloading(currentItemFile)));
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuItemsChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = ((audioItem != null) && (audioItem.isRemote()) && (cacheService.isDownloaded(getCurrentItemFile())));
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuItemsChanged = true;
                }
            }

            if (menuItemsChanged) {
                supportInvalidateOptionsMenu();
            }

        } else {

            boolean menuItemsChanged = false;

            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                menuItemsChanged = true;
            }

            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                menuItemsChanged = true;
            }

            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                menuItemsChanged = true;
            }

            if (menuItemsChanged) {
                supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Shows the file's stored status. Without the cache service the text is left unchanged.
     */
    private void refreshCacheStatus(final String file) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(file);
            showCacheStatus(status);
        }
    }

    /**
     * STOPPED and READY clear the text, so an idle track shows no status line. Every other status
     * shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED) {
                statusText.setText("");
            } else if (status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text such as byte counts or error details; the next showCacheStatus call replaces
     * it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A stored position of 0 or less leaves the seek bar as it is. A positive one sets both the
     * bar and the time text, so reopening an episode shows where listening stopped.
     */
    private void restoreCachedProgress(final String file) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    
                    String timeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(timeText);
                }
            }
        }
    }

    /**
     * The goto item shows only when the player is bound, a track is shown, the service holds an
     * equivalent playlist, and that playlist's current index differs from the shown one. The menu
     * is rebuilt only when visibility changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = ((playerService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isAtCurrentTrack()));
            if (currentVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(final String timeText) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Returns the seek bar position, or 0 when the bar is missing. The value is sent as the
     * SEEK_TO extra and stored as the file's progress before playing.
     */
    private int getSeekProgress() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Keeps handles to the items that other methods toggle. Each item has the visibility from the
     * menu resource until onPrepareOptionsMenu runs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs each time the menu is shown or invalidated, and sets every toggled item from current
     * state. Goto shows when the service holds an equivalent playlist whose current index is set
     * and differs from the shown track. For example, playing index 2 while showing index 4 shows
     * it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (playerService != null)) {
                boolean active = playlist.isSamePlaylist(playerService.getPlaylist());
                boolean differentListItem = false;
                int currentTrackIndex = playlist.getCurrentIndex();
                if ((currentTrackIndex != -1) && (currentTrackIndex != trackIndex)) {
                    differentListItem = true;
                }

                gotoCurrentTrackItem.setVisible((active) && (differentListItem));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download items need canDownload, the cache and a playlist. Unlike updateMenuItems,
        // cancel shows while the file is queued as well as while it is downloading.
        if ((canDownload) && (cacheService != null) && (playlist != null)) {
            String currentItemFile = getCurrentItemFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = ((audioItem != null) && (audioItem.isRemote()) && (!cacheService.isDownloaded(currentItemFile)));

            if (downloadItem != null) {
                boolean newVisible = ((remoteNotCached) && (isDownloadable(currentItemFile)));
                downloadItem.setVisible(newVisible);
            }

            if (cancelDownloadItem != null) {
                boolean newVisible = ((remoteNotCached) && (isQueuedOrDownloading(currentItemFile)));
                cancelDownloadItem.setVisible(newVisible);
            }

            if (deleteItem != null) {
                boolean newVisible = ((audioItem != null) && (audioItem.isRemote()) && (cacheService.isDownloaded(getCurrentItemFile())));
                deleteItem.setVisible(newVisible);
            }

        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.download:
                // With the cache bound, the download starts directly. Otherwise an intent starts
                // the cache service with the uri and AUTOPLAY false, so the request still goes out
                // before binding finishes.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentItemFile(), false);
                } else {
                    intent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", getCurrentItemFile());
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownloaded(getCurrentItemFile());
                } else {
                    intent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", getCurrentItemFile());
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index. With no current track, or no playlist, a
            // toast explains why, and the item still counts as handled.
            case R.id.goto_current_track:
                int messageId = 0;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;

            // Rewind acts only when the service holds an equivalent playlist. The service and the
            // stored progress of the playlist's current item go to 0. The seek bar resets only if
            // that item is the shown track, because the bar belongs to the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    playerService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        if (nowPlayingItem != null) {
                            cacheService.setProgress(nowPlayingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            // Stop is sent as a service intent, and only when the service holds this playlist, so
            // another list is never stopped from here.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case R.id.preferences:

                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Builds "title (artist, album, date) uri", adding each part only when it is non-empty
            // and the date only when it parses, in short form. For title "Ep 5", no artist, album
            // "Talks" and a parsable date, the subject is "Ep 5 (Talks, <date>) <uri>". The result
            // is wrapped in listening_to and sent through a plain-text send intent.
            case R.id.share: {

                String subject = "";
                String shareTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;

                        String trackArtist = audioItem.artist;
                        String trackAlbum = audioItem.album;
                        String dateString = audioItem.date;

                        boolean hasTrackArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                        boolean hasTrackAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                        boolean hasDateString = ((dateString != null) && (dateString.length() > 0));

                        if ((hasTrackArtist) || (hasTrackAlbum) || (hasDateString)) {
                            itemTitle += " (";
                            if (hasTrackArtist) {
                                itemTitle += trackArtist;
                                if (hasTrackAlbum) {
                                    itemTitle += ", " + trackAlbum;
                                }
                                if (hasDateString) {
                                    Date trackDate = DateParser.parse(dateString);
                                    if (trackDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasTrackAlbum) {
                                itemTitle += trackAlbum;
                                if (hasDateString) {
                                    Date trackDate = DateParser.parse(dateString);
                                    if (trackDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateString) {
                                Date trackDate = DateParser.parse(dateString);
                                if (trackDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }

                        subject = itemTitle + " " + audioItem.uri;

                    }

                    shareTitle = subject;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses only when the service is on this track in an equivalent playlist, so the pause button
     * never pauses another episode. The cache status is set to PAUSED first, then a PAUSE intent
     * goes to the service.
     */
    private void pausePlayback() {
         if ((playerService != null) && (playlist != null)) {
            boolean pause = false;
            if ((playlist.isSamePlaylist(playerService.getPlaylist())) && (playerService.currentTrackIndex == trackIndex)) {
                pause = true;
            }
            if (pause) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentItemFile(), CacheItem.CacheStatus.PAUSED);
                }

                Intent playerIntent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(playerIntent);
            }
        }
    }

    /**
     * Handles the player's local broadcasts. State changes are applied only when they concern the
     * shown track, and position updates only when they name the shown file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.lornevia.quranabdallahmatroud.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.STATE");
                int playerType = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("cloud.lornevia.quranabdallahmatroud.extra.CURRENT_ITEM");

                // A state belongs to this screen when the player type is 2, the playlist's current
                // index is the shown track, and the broadcast item matches that playlist item.
                // Anything else returns the controls to idle.
                boolean forThisTrack = false;
                if ((playerType == 2) && (playlist != null)) {
                    if (audioItem != null) {
                        if (playlist.getCurrentIndex() == trackIndex) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (audioItem.matches(playlistItem)) {
                                forThisTrack = true;
                            }
                        }
                    }
                }

                if (!forThisTrack) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                } else {
                    // stateName must be the name of a PlaybackState constant; Enum.valueOf throws
                    // for any other value or for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // While playing, the status shows the cache's own status for the file when it
                    // has one (for example DOWNLOADED), and PLAYING otherwise.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        stopBlinking();

                        String currentItemFile = Podcast24069_Episode.this.getCurrentItemFile();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        CacheItem.CacheStatus statusToShow = resolveCacheStatus(currentItemFile, status);
                        showCacheStatus(statusToShow);

                        updateGotoItemVisibility();

                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        showCacheStatus(CacheItem.CacheStatus.PAUSED);

                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();

                        String currentItemFile = Podcast24069_Episode.this.getCurrentItemFile();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                        CacheItem.CacheStatus statusToShow = resolveCacheStatus(currentItemFile, status);
                        showCacheStatus(statusToShow);

                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if ((currentItem.isRemote()) && ((cacheService == null) || (cacheService.isDownloaded(currentItem.uri) == false))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are matched by file, not by index. The position is also stored
                // in the cache, so it survives leaving the screen.
                String itemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE");

                if (isCurrentFile(itemFile)) {
                    int seekPosition = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(itemFile, seekPosition);
                    }
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen

            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field. The comparison is against the field, so
                // the view changes only when the service moved to a different index.
                int trackIndex = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast24069_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while the player is bound.
                if (playerService != null) {

                    showCacheStatus(CacheItem.CacheStatus.ERROR);

                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");

                // Progress counts only when the uri equals the shown file; other downloads running
                // at the same time are ignored.
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0) && (downloadItemFile.equals(getCurrentItemFile()))) {
                    long bytesCompleted = intent.getLongExtra("cloud.lornevia.quranabdallahmatroud.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("cloud.lornevia.quranabdallahmatroud.extra.TOTAL_BYTES", 0);
                    // With a known total, the message reads "x of y", and the bar is set in
                    // kilobytes through toKilobytes and hidden once completed reaches total. With
                    // a total of 0 or less the size is unknown, so the message shows only the
                    // bytes received so far.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatDownloadProgress(context, bytesCompleted, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);

                        int kilobytesCompleted = TimeFormatter.toKilobytes(bytesCompleted);
                        int kilobytesTotal = TimeFormatter.toKilobytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(kilobytesTotal);
                            downloadProgress.setProgress(kilobytesCompleted);
                            downloadProgress.setVisibility((kilobytesCompleted < kilobytesTotal) ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        String message = TimeFormatter.formatDownloadedBytes(context, bytesCompleted, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }


                    // Progress can move the status from queued to downloading, so menu visibility
                    // is recomputed.
                    Podcast24069_Episode.this.updateMenuItems();
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0) && (downloadItemFile.equals(getCurrentItemFile()))) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    Podcast24069_Episode.this.updateMenuItems();
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0) && (downloadItemFile.equals(getCurrentItemFile()))) {
                    String errorMessage = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE");
                    // A supplied error message is shown inside error_message. Without one, the
                    // generic ERROR label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    Podcast24069_Episode.this.updateMenuItems();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                if (fileName != null) {
                    // LOADED counts only for the two cache files this screen uses, as selected in
                    // cacheConnection and onStart.
                    if ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast24069_cache.dat"))) {
                        Podcast24069_Episode.this.updateMenuItems();
                    }
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0)) {
                    if (downloadItemFile.equals(Podcast24069_Episode.this.getCurrentItemFile())) {
                        Podcast24069_Episode.this.updateMenuItems();
                    }
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0) && (downloadItemFile.equals(getCurrentItemFile()))) {
                    hideDownloadProgress();
                    Podcast24069_Episode.this.updateMenuItems();

                    // Once the file is downloaded or already cached, the status becomes DOWNLOADED
                    // and is stored. If the player is bound, its position is stored along with it;
                    // otherwise -1 leaves the stored progress untouched and only the status is
                    // saved.
                    CacheItem.CacheStatus itemStatus = CacheItem.CacheStatus.DOWNLOADED;
                    showCacheStatus(itemStatus);

                    if (cacheService != null) {
                        if (playlist != null) {
                            int seekPosition = -1;
                            if (playerService != null) {
                                seekPosition = playerService.getPosition();
                            }

                            if (seekPosition != -1) {
                                cacheService.setProgressAndStatus(downloadItemFile, seekPosition, itemStatus);
                            } else {
                                cacheService.setStatus(downloadItemFile, itemStatus);
                            }
                        }
                    }
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0) && (downloadItemFile.equals(getCurrentItemFile()))) {
                    // Shows a "deleted" message first. After 4500 ms it is replaced with the real
                    // state: PLAYING or PAUSED from the player, otherwise the cache status, and
                    // the menu is refreshed.
                    String message = context.getString(R.string.status_deleted);
                    setStatusMessage(message);

                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (playerService != null) {
                                    if (playerService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (playerService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        CacheItem.CacheStatus status = cacheService.getStatus(getCurrentItemFile());
                                        showCacheStatus(status);
                                    }
                                } else if (cacheService != null) {
                                    CacheItem.CacheStatus status = cacheService.getStatus(getCurrentItemFile());
                                    showCacheStatus(status);
                                }

                                Podcast24069_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24069_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                }

            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0) && (downloadItemFile.equals(getCurrentItemFile()))) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    Podcast24069_Episode.this.updateMenuItems();
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors carry the file in the FILE extra rather than FROM_URI.
                String downloadItemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE");
                if ((downloadItemFile != null) && (downloadItemFile.length() > 0) && (downloadItemFile.equals(getCurrentItemFile()))) {
                    String errorMessage = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    Podcast24069_Episode.this.updateMenuItems();
                }

            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String itemFile = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILE");
                if ((itemFile != null) && (itemFile.length() > 0) && (itemFile.equals(getCurrentItemFile()))) {
                    String statusName = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.STATUS");
                    if (statusName != null) {

                        // statusName must name a CacheStatus constant; valueOf throws for anything
                        // else.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        showCacheStatus(status);

                        Podcast24069_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies the bound service's state to the controls, as the STATE_CHANGED branch does. It
     * reads the service directly and does not check that the service is on this track. showTrack
     * calls it last.
     */
    private void syncWithPlayer() {
        if (playerService != null) {
            updatePlayPauseButtons(playerService.isPlaying());

            AudioService.PlaybackState state = playerService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();

                stopBlinking();

                String currentItemFile = getCurrentItemFile();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                CacheItem.CacheStatus statusToShow = resolveCacheStatus(currentItemFile, status);
                showCacheStatus(statusToShow);

            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();

                showCacheStatus(CacheItem.CacheStatus.PAUSED);

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();

                String currentItemFile = getCurrentItemFile();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                CacheItem.CacheStatus statusToShow = resolveCacheStatus(currentItemFile, status);
                showCacheStatus(statusToShow);

            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if ((currentItem.isRemote()) && ((cacheService == null) || (cacheService.isDownloaded(currentItem.uri) == false))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * After stopping, the time text is forced visible so it is not left hidden mid-blink. When the
     * text view is missing, the blinking is not stopped.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeText != null) {
                blinkController.stop();

                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(final String timeText) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * A reused instance receives the new intent here. setIntent makes later getIntent calls, such
     * as in onStart, see it. The shared playlist is refreshed and, when TRACK_INDEX is present,
     * that track is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast24069_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;

            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * The service is always started with the play intent, so it keeps running after this screen
     * unbinds. Binding happens only when not yet bound; otherwise the seek bar is refreshed from
     * the service at once.
     */
    private void bindPlayerService(Intent intent) {
        startService(intent);

        if (!playerBound) {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Items are chosen from the same state the options menu uses. The ids 11 to 19 are the ones
     * handled in onContextItemSelected, and addMenuItemIfMissing keeps each id from appearing
     * twice.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            // Branch for a remote item that is not downloaded. It offers downloads, cancel and
            // stream as allowed, plus pause and stop when the player is on this track.
            if ((audioItem != null) && (audioItem.isRemote()) && (!cacheService.isDownloaded(getCurrentItemFile()))) {

                if ((canDownload) && (isDownloadable(getCurrentItemFile()))) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentItemFile())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = true;
                String currentItemFile = getCurrentItemFile();
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(currentItemFile);
                    if ((status == CacheItem.CacheStatus.STREAMING) || (status == CacheItem.CacheStatus.DOWNLOADING) || (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.PAUSED)) {
                        canStream = false;
                    }
                }

                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                if ((isPlayingThisTrack()) && (playerService.isPlaying())) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if ((isPlayingThisTrack()) && ((playerService.isPlaying()) || (playerService.isPaused()))) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }

            } else if (playerService == null) {
                if ((!isPlayingThisTrack()) || (playerService.isPlaying() == false)) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

            } else {
                if ((!isPlayingThisTrack()) || (playerService.isPlaying() == false)) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                if ((isPlayingThisTrack()) && (playerService.isPlaying())) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if ((isPlayingThisTrack()) && ((playerService.isPlaying()) || (playerService.isPaused()))) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar shows a position above 0, whatever the branch
            // above.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the file is downloaded, whatever the branch above.
            if (cacheService.isDownloaded(getCurrentItemFile())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Play uses the preferred mode, while stream forces STREAM even when downloads are
        // preferred.
        switch (item.getItemId()) {
            case 15: // play
                playCurrentTrack(this.playMode);

                return true;

            case 14: // stream
                playCurrentTrack(PlayMode.STREAM);

                return true;

            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }

                return true;

            case 17: // stop
                if (isPlaylistActive()) {
                    Intent playerIntent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playerIntent);
                }

                return true;

            case 18: // rewind
                if (isPlaylistActive()) {
                    playerService.seekTo(0);

                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        if (nowPlayingItem != null) {
                            cacheService.setProgress(nowPlayingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from others. It
                        // is built to play this track of this playlist, and it is handed to the
                        // cache with autoplay set: through a direct call when bound, or through
                        // the AUTOPLAY extras when not.
                        int requestCode = RequestCodes.next();
                        String intentTitle = audioItem.title;

                        PendingIntent autoPlayIntent = Podcast24069.buildPendingPlayIntent(this, playlist, trackIndex, intentTitle, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentItemFile(), false, true, autoPlayIntent);

                        } else {
                            Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", getCurrentItemFile());
                            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", true);
                            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                    }
                }

                return true;

            case 12: { // download
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentItemFile(), false);
                } else {
                    Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", getCurrentItemFile());
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentItemFile());
                }
                return true;

            case 19: { // delete
                if (cacheService != null) {
                    cacheService.deleteDownloaded(getCurrentItemFile());
                } else {
                    Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI", getCurrentItemFile());
                    startService(intent);
                }
                return true;
            }

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Adds the item only if its id is not yet present, so repeated calls, or items added by super,
     * are not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Exactly one of play or pause is visible. The button area's click does the opposite of the
     * current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24069_activity_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the podcast's playlist manager. An index that is already known,
        // saved or set earlier, is shown; otherwise the TRACK_INDEX extra picks the track.
        if (playlist == null) {
            playlist = Podcast24069_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
                
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        
        // Re-read on every start, so a changed preference takes effect when the user returns from
        // the preferences screen.
        playMode = PodcastPreferences.getPlayMode(this);

        // The player is bound with a START intent and is not started here. With BIND_AUTO_CREATE
        // the service then lives while bound, unless a play intent starts it.
        if (!playerBound) {
            if (!playerBindRequested) {
                playerBindRequested = true;
                Intent serviceIntent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.START", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 2);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the cache files are selected again, as in cacheConnection.
        if (!cacheServiceBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent serviceIntent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(serviceIntent);
                bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeFile("Podcast24069_cache.dat");
            }
        }

        // Each filter lists the actions its receiver branches on. CATEGORY_DEFAULT is added to
        // each filter.
        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.broadcast.STATE_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Brings the seek bar up to date with whatever the service reported before this start.
        updateSeekBar();
        
    }

    /**
     * Finds the seek bar lazily; callers still check it for null, because the layout may lack it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Mirrors onStart. The cache is saved if changed, both bindings are released (pending ones
     * too), the receivers are unregistered, and two view handles are dropped so they are looked up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, cacheService);

        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
            playerService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Zeroes the bar and shows "0:00"; used when the player is not on this track or has stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * When the player is prepared on this track in an equivalent playlist, the bar takes its max
     * and progress from the service and both times are formatted. While playing, progressUpdater
     * is scheduled one second out. Otherwise the cache's stored position for the shown item is
     * used, or 0. The seek bar is looked up again on every call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null) {
                
                boolean currentTrack = false;
                if ((playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist()))) {
                    if (playerService.currentTrackIndex == trackIndex) {
                        currentTrack = true;
                    }
                }
                
                if ((playerService.isPrepared()) && (currentTrack)) {
                    seekBar.setMax(playerService.getDuration());

                    int currentSeek = playerService.getPosition();
                    String currentSeekText;
                    if (currentSeek > 0) {
                        seekBar.setProgress(currentSeek);
                        currentSeekText = TimeFormatter.formatTime(currentSeek);
                    } else {
                        seekBar.setProgress(0);
                        currentSeekText = "0:00";
                    }
                    setCurrentTime(currentSeekText);

                    int duration = playerService.getDuration();
                    String durationText = "0:00";
                    if (duration > 0) {
                        durationText = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(durationText);

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }


                } else {
                    AudioItem currentItem = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                    }
                    if ((cacheService != null) && (currentItem != null)) {

                        String timeText;
                        int progress = cacheService.getProgress(currentItem.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);

                            timeText = TimeFormatter.formatTime(progress);

                        } else {
                            seekBar.setProgress(0);

                            timeText = "0:00";
                        }

                        setCurrentTime(timeText);

                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // A user drag seeks the player only when it is on this track. The time text and
                // stored progress follow the drag either way, but only while the player is bound,
                // since this listener is installed only then.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                boolean currentTrack = false;
                                if ((playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist()))) {
                                    if (playerService.currentTrackIndex == trackIndex) {
                                        currentTrack = true;
                                    }
                                }
                                
                                if (currentTrack) {
                                    playerService.seekTo(progress);
                                }

                                String timeText = TimeFormatter.formatTime(progress);
                                setCurrentTime(timeText);

                                if (cacheService != null) {
                                    cacheService.setProgress(getCurrentItemFile(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                // The pause button shows only when the service is playing this very track.
                updatePlayPauseButtons((playerService.isPlaying()) && (currentTrack));

            }
        }

    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast24069_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Podcast24069_Episode.this.playCurrentTrack(Podcast24069_Episode.this.playMode);
        }
    }

    /**
     * True when the service holds an equivalent playlist; it says nothing about which track is
     * current.
     */
    private boolean isPlaylistActive() {
        if ((playerService != null) && (playlist != null)) {
            return playlist.isSamePlaylist(playerService.getPlaylist());
        }
        return false;
    }

    private boolean isAtCurrentTrack() {
        if (playlist != null) {
            return playlist.getCurrentIndex() == trackIndex;
        }
        return false;
    }

    /**
     * Requires the same list and the same index in the service. It does not look at playback
     * state, so it is also true while paused or stopped on the track.
     */
    private boolean isPlayingThisTrack() {
        if ((playerService != null) && (playlist != null)) {
            boolean currentPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
            boolean currentPlayTrack = (playerService.currentTrackIndex == trackIndex);
            return (currentPlaylist) && (currentPlayTrack);
        }
        return false;
    }

    /**
     * Null or empty never matches, so an empty broadcast file can never match an empty current
     * file.
     */
    private boolean isCurrentFile(String fileToMatch) {
        return ((fileToMatch != null) && (fileToMatch.length() > 0) && (fileToMatch.equals(getCurrentItemFile())));
    }

    /**
     * Returns NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(final String file) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(file);
        }
        return status;
    }

    /**
     * False without the cache, or when the file is queued, downloading, downloaded or playing.
     * Every other status, including NONE, allows a download.
     */
    private boolean isDownloadable(final String file) {
        if (cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = cacheService.getStatus(file);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING) || (status == CacheItem.CacheStatus.DOWNLOADED) || (status == CacheItem.CacheStatus.PLAYING)) {
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean isDownloading(final String file) {
        if (cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = cacheService.getStatus(file);
            if (status == CacheItem.CacheStatus.DOWNLOADING) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Used for the cancel entries, so cancel is offered both before and during transfer.
     */
    private boolean isQueuedOrDownloading(final String file) {
        if (cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = cacheService.getStatus(file);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentItemFile() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Prefers the cache's status over the fallback. For example, a DOWNLOADED file that starts
     * playing shows DOWNLOADED; with NONE, or with the cache unbound, PLAYING is shown.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(file);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    private void showTrack(int trackIndex) {
        if (playlist != null) {

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // The index is set only for an existing item, so an out-of-range request leaves
                // the screen as it was.
                this.trackIndex = trackIndex;

                String trackTitle = audioItem.title;
                String trackDescription = audioItem.description;

                // A parsable date is shown relative to now at minute resolution with
                // abbreviations; an unparsable one is shown as given.
                String publishDate = "";
                if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
                    String date = audioItem.date;
                    Date trackDate = DateParser.parse(date);
                    Date now = new Date();
                    if (trackDate != null) {
                        publishDate = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        publishDate = date;
                    }
                }

                String trackArtist = "";

                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackTitle);
                }

                TextView countTextView = findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // Shows a one-based count: index 0 in a list of 5 gives 1 and 5 to x_of_y.
                    String trackCount = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (countTextView != null) {
                        countTextView.setText(trackCount);
                        countTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (countTextView != null) {
                        countTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if ((publishDate != null) && (publishDate.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(publishDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null) {
                    String text = trackDescription;
                    // A null description shows no_description, while an empty one is shown as is.
                    if (text == null) {
                        text = getString(R.string.no_description);
                    }
                    descriptionView.setText(text);
                }

                TextView artistHeadingText = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if ((trackArtist).length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }


                // Status text from the cache. The download bar stays up only while this file is
                // downloading, and the stored position is restored.
                String fileName = audioItem.uri;
                refreshCacheStatus(fileName);

                CacheItem.CacheStatus status = getCacheStatus(fileName);
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreCachedProgress(fileName);

                // audioItem.duration is formatted with formatSeconds, and the seek bar max becomes
                // that value times 1000; 90 gives a max of 90000. A duration of 0 or less leaves
                // the total time and the max unchanged.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }


                // These run last because they read trackIndex, which is set above.
                updateGotoItemVisibility();
                updateMenuItems();

                syncWithPlayer();
            }

        }
    }

    /**
     * Keeps the seek bar in step with the player once per second while it is bound and playing or
     * paused. It only moves the bar when the player is on this track in an equivalent playlist.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (playerService != null) && ((playerService.isPlaying()) || (playerService.isPaused()))) {
                boolean currentTrack = false;
                if ((playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist()))) {
                    if (playerService.currentTrackIndex == trackIndex) {
                        currentTrack = true;
                    }
                }

                if (currentTrack) {
                    int currentSeek = playerService.getPosition();
                    if (currentSeek > 0) {
                        seekBar.setProgress(currentSeek);

                        String currentSeekText = TimeFormatter.formatTime(currentSeek);
                        setCurrentTime(currentSeekText);

                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                // Reposts only while playing. A pause gets one final update, and the chain ends
                // there until updateSeekBar schedules it again.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

}
