/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and offline downloads through a bound AudioCacheService. On creation the playlist
 * is either built right away from bundled resources or requested from the playlist manager
 * service, whose replies arrive as local broadcasts in PlaylistManagerReceiver; that receiver
 * installs the new playlist, syncs it with the audio service and refreshes the adapter. onStart
 * binds both services and registers four broadcast receivers, and onStop releases them in matching
 * pairs and saves the playlist. CacheSyncTask, started when either service connects, reconciles
 * cache entries with files on storage and with what the player is doing. Episode context-menu
 * entries carry the action as group id and the track index as item id, and ringtone-type actions
 * pass through write-settings and storage permission steps before SetRingtoneService is started.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Listens for clicks on the transport buttons and receives the episode adapter's callbacks for
 * opening an episode and for building each row's context menu.
 */
public class Podcast24069 extends AndromoActivity
        implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeSourceListener {

    //-----------------------------------------------------------------------------------------------------------------
    // Constants.
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult
     * switches on them to pick the ringtone type to apply once storage access is granted.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult uses it to resume the pending ringtone
     * request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Dialog id of the indeterminate progress dialog shown while track metadata is read; the track
     * info dialog itself uses the literal id 2. Dialog ids and context-menu group ids are separate
     * spaces, so sharing the value 3 with the alarm group does not collide.
     */
    static final int RETRIEVE_METADATA_DIALOG = 3;

    /**
     * Group ids 1 to 3 are also used as permission request codes and matched against the
     * PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE constants, so both sets must stay equal. Every
     * context menu entry uses the action as its group id and the track index as its item id.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    /**
     * Ids from 11 up cover download and playback actions and are never used as permission request
     * codes, so they cannot be confused with the first three groups.
     */
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
    /**
     * Handled in onContextItemSelected, where it opens the metadata progress dialog for the
     * selected track.
     */
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

    //-----------------------------------------------------------------------------------------------------------------
    // Navigation.
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    //-----------------------------------------------------------------------------------------------------------------
    // Flag: Offline download menu items are enabled.
    private static boolean offlineCacheEnabled;

    //-----------------------------------------------------------------------------------------------------------------
    // Member vars.
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set in onServiceConnected from the service binder and cleared in onDestroy; every use checks
     * it for null because the connection arrives asynchronously.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set before bindService is called so that onStart does not bind twice while the connection is
     * still pending, and so that onStop still unbinds when the connection never arrived.
     */
    private boolean audioServiceStartRequested;
    /**
     * Taken from the launching intent's AutoPlayTrack extra; consumed once by onServiceConnected
     * or refreshAdapter, whichever finds both the playlist and the service first, and then reset
     * to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Position of this class in the activity class-name array, found in onCreate; used to look up
     * the activity title for the share fallback text.
     */
    int activityIndex = -1; // -1 means unknown
    /**
     * Group and item of a ringtone-type request kept across the asynchronous permission dialogs
     * and the settings screen; both are -1 when no request is pending, and each exit path of the
     * flow resets them.
     */
    private int permissionRequestGroup = -1;
    private int permissionRequestItem = -1;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private int toolbarColor;
    private String statusText;
    /**
     * Obtained in onCreate; all four receivers registered in onStart go through it, so broadcasts
     * stay inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These three flags gate the ringtone, notification-sound and alarm-sound context actions;
     * each stays false unless something else sets it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A single toast reused by setRepeatMode so repeated taps replace the text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * shareAllowed gates the per-episode share entry; shareMenuVisible decides in
     * onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private int pendingSeekPosition = -536870913;
    private int pendingDuration = -536870913;
    /**
     * Toggled on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    //-----------------------------------------------------------------------------------------------------------------
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    /**
     * Set in onServiceConnected and cleared in onStop; the adapter, the context menu and
     * CacheSyncTask all read cache state through it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The most recently started sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    //-----------------------------------------------------------------------------------------------------------------
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Track info dialog contents; filled either from stream metadata or from file tags, saved and
     * restored across recreation, and read by onPrepareDialog for dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose metadata came back empty; a later request for the same URI
     * skips the network and shows empty metadata directly. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    AudioItem pendingTrackInfoItem;     // non-null while reading track info
    /**
     * Vertical scroll of the track info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;     // background task to get track info

    /**
     * Inflated in onCreateDialog for dialog 2 and looked up by onPrepareDialog,
     * onSaveInstanceState and refreshTrackInfo.
     */
    private View trackInfoView;
    //-----------------------------------------------------------------------------------------------------------------
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once playlist and service are both ready; cleared after the
     * first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained for a configuration change and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, captured in onCreateOptionsMenu only when needRefreshAction is
     * true; the refresh spinner attaches to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it once the item is available; also saved across recreation.
     */
    private boolean refreshSpinnerOn;
    /**
     * Controls whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Connection to the audio service: on connect it reconciles the service's playlist with this
     * one, starts a cache sync and plays any pending auto-play track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes the service's onBind returns a LocalServiceBinder; any other binder would
            // throw ClassCastException here.
            audioService = (AudioService) ((LocalServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist that is the same as this
                // one, the activity adopts the service's instance so its current index and
                // playback state show in the list; a different non-empty service playlist is left
                // untouched. When the service holds nothing, this playlist is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 2 is set as the player type everywhere this activity hands the
                        // service a playlist or sends it a command.
                        audioService.playerType = 2;
                        audioService.setNotifyStateChanges(true);

                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setNotifyStateChanges(true);
                }

                // Cache sync needs the playlist and, for player state, the service, so it runs
                // here and again when the cache service connects.
                startCacheSyncTask();

                // If auto play track upon starting activity
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu re-evaluates whether the
            // go-to-current-track item can be shown now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to the audio cache service: selects the cache file, hands the cache to the
     * adapter and starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before the per-podcast file is merged; onStart
            // repeats the same pair of calls when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // See if anything new needs to be merged into it
            audioCacheService.mergeFile("Podcast24069_cache.dat");

            // If playlist is loaded and playing this one
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setNotifyStateChanges(true);
            }

            // The adapter reads download state per row from the cache service, so it is handed
            // over as soon as the binding exists.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }

            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops cacheControl and detaches the cache from the adapter so rows stop reading from
            // a disconnected service; the audioCacheService field itself is cleared in onStop.
            cacheServiceBound = false;
            cacheControl = null;

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible, producing a blink;
     * nothing happens while the view has not been looked up.
     */
    private BlinkController statusTextBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the player position and shows it on the seek bar and time label, then reposts itself
     * one second later while the service is playing, so the loop stops by itself once playback
     * stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update position
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Static helper to build an intent to start the audio service and tell it to play.
     *
     * @param context       Application context.
     * @param playlist      Playlist to play.
     * @param trackIndex    Track to start playing.
     * @param longTitle     Title passed to the service, if not empty.
     * @param requestCode   An app-defined request code to represent this request uniquely.
     * @return Built intent.
     */
    static PendingIntent buildPendingPlayIntent(Context context, final Playlist playlist,
                                                final int trackIndex, final String longTitle, final int requestCode) {
        // Flags 0 means an existing PendingIntent with the same request code and equal intent is
        // reused, which is why callers pass a fresh code from RequestCodes.next() for each play
        // request chain.
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, longTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for the audio service with track index, player type, playlist manager
     * prefix and an optional title, and nests a second PendingIntent for the playlist manager's
     * load action on the saved playlist JSON file, created with its own fresh request code.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist,
                                          final int trackIndex, final String longTitle) {
        final Intent intent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 2);

        // The playlist id is added only when a playlist is given; track index, player type and
        // manager prefix are always present.
        if (playlist != null) {
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24069_PlaylistManager.getActionPrefix());

        // The title extra is left out for null or empty titles.
        if (longTitle != null && !longTitle.isEmpty()) {
            intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TITLE", longTitle);
        }

        final Intent loadPlaylistIntent = Podcast24069_PlaylistManager.createLoadIntent(context,
                "Podcast24069_playlist.json");
        final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadPlaylistIntent, 0);
        intent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return intent;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the shared navigation helper finds a parent for the
        // material style.
        return navigationHelper.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: the result code is not consulted;
        // canWriteSettings is read again. When writing is now allowed and a request is remembered,
        // it continues into the storage permission step; otherwise the pending request is dropped.
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestGroup != -1 && permissionRequestItem != -1) {
                        requestStoragePermission(permissionRequestGroup, permissionRequestItem);
                    }
                } else {
                    permissionRequestGroup = -1;
                    permissionRequestItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Views without an id path are ignored, and a null view returns before getId would throw.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play command, so pressing play
                // always plays from this screen's list; the index is the playlist's current one,
                // or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 2);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn to highlight the new
            // current row.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // Advances the local cursor as a manual step when the service is not playing this
                // list.
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            String toastMessage;
            Playlist.PlayOrder currentPlayOrder = getPlayOrder();
            if (currentPlayOrder == Playlist.PlayOrder.SEQUENTIAL) {
                currentPlayOrder = Playlist.PlayOrder.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                currentPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast; with no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastMessage;
            switch (currentRepeatMode) {
                case OFF:
                    currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(currentRepeatMode, toastMessage);
                    break;
                case ONE_TRACK:
                    currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(currentRepeatMode, toastMessage);
                    break;
                case ALL_TRACKS:
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(currentRepeatMode, toastMessage);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar
        setToolbarTitle(R.string.Podcast24069_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Calculate activityIndex
        if (activityIndex == -1) {
            final String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            final String fullClassName = getClass().getName();
            final String packagePrefix = getPackageName() + ".";

            for (int i = 0, n = classNamesArray.length; i < n; ++i) {
                if (fullClassName.equals(packagePrefix + classNamesArray[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore from saved instance state, if any
        boolean pendingTrackInfo = false;
        // pendingTrackInfo becomes true when the track info dialog was showing or when a metadata
        // read was in progress at save time; it lowers the playlist max age below.
        if (savedInstanceState != null) {
            pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved status text back into the track title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if there's an intent saying to start playing
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields -1, meaning no track is played automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, no second request is started;
        // its broadcast will deliver the playlist.
        if (!Podcast24069_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if playlist data is expandable (not embedded in APK) and if not, display embedded playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Start loading the playlist from cache, refreshing from source (expanding) if the cached file has expired
                final long maxAgeMillis = (!showingTrackInfo && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMillis);
            } else {
                // The embedded playlist is built synchronously from bundled resources with manual
                // ordering and repeat off, then shown at once through refreshAdapter.
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.resourcePath = "Podcast24069/podcast_playlist_645681_409637_24069";

                playlistBuilder.loadFromResources(this);
                playlistBuilder.ordering = Playlist.Ordering.MANUAL;
                playlistBuilder.playOrder = getPlayOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailClassName = "cloud.lornevia.quranabdallahmatroud.Podcast24069_Episode";

                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // Without saved state the two flags are derived afresh; with saved state they were
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Currently expanding in the background - show progress in UI
            if (Podcast24069_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Allow volume control keys to work anytime
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Store the current screen rotation value
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        switch (dialogID) {
            // Dialog 2 is the track info dialog; both OK and cancel clear showingTrackInfo so the
            // dialog is not restored after recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // Cancelling cancels the running loader, forgets the pending item and removes the
            // dialog, so the next showDialog creates a fresh one and onPrepareDialog starts a new
            // load.
            case RETRIEVE_METADATA_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(RETRIEVE_METADATA_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(dialogID);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share
        if (shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; its reference is stored so
        // the spinner can attach to it, and a spinner requested before the menu existed is shown
        // now.
        if (needRefreshAction) {
            // Save refresh action item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Keep the refresh spinner going if it was on when the activity was recreated
            if (refreshSpinnerOn) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any running loader is cancelled so its callback does not update a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service binding is released in onStop; clearing the reference here makes later
        // callbacks see no service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            // Opens the episode screen for the current track only when the service plays this
            // playlist and a current index exists, matching the visibility test in
            // onPrepareOptionsMenu; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean foundCurrentTrack = false;
                intent = null;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast24069_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        // The playlist is published through the playlist manager before launch, as
                        // openEpisode does, because the intent carries only the track index.
                        Podcast24069_PlaylistManager.setCurrentPlaylist(playlist);
                        foundCurrentTrack = true;
                    }
                }
                if (!foundCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                }
                startActivity(intent);
                break;
            }
            case R.id.share: {
                // The share text prefers what the service is playing: now-playing text, unless it
                // equals the no-track string, followed by the item's URI; for example title
                // Episode 3 and URI ep3.mp3 give the listening-to text for Episode 3 plus "
                // ep3.mp3". Without an active service the playlist's current item is used, and if
                // nothing gives text the activity title is shared instead.
                String sharePhrase = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        sharePhrase = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (sharePhrase.length() > 0) {
                            sharePhrase += " ";
                        }

                        sharePhrase += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    sharePhrase = buildSharePhrase(audioItem);
                }

                if (sharePhrase.length() == 0) {
                    sharePhrase = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharePhrase);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter returns the list to the
                // same row after the refreshed playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case R.id.preferences:

                // Display Preferences activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                break;
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                handled = false;
                break;
            }
            // The three repeat entries set the mode without a toast; with no playlist they are
            // reported as unhandled so the superclass may handle them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }

        // The superclass sees the item only when the switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Store the adapter's first visible item index
        saveScrollPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the instance is
        // retained.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the fields each time it is shown. The title falls back to the
        // no-title string; the artist, album, year, stream statistics and description sections
        // each hide heading, line and value together when their text is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleValue = trackInfoView.findViewById(R.id.title_text);
                if (titleValue != null) {
                    titleValue.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setText(trackInfoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new
                        // description text; scrolling earlier would use the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == RETRIEVE_METADATA_DIALOG) {
            // Keep a reference to the item whose info is loading so the task can be cancelled
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    // If new bad html, get it; otherwise show empty metadata
                    if (isNewBadHtml(audioItem.uri)) {
                        // Execute asynchronous load
                        final MetadataLoader.StatusListener listener = new MetadataLoader.StatusListener() {
                            @Override
                            public void onFinishLoading(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        final MetadataLoader metadataLoader = new MetadataLoader(listener);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                final CoverLoader.StatusListener listener = new CoverLoader.StatusListener() {
                    @Override
                    public void onFinishLoading(final TrackInfo info) {
                        // The callback clears the task state first and posts the dialog swap to
                        // the main thread through the handler.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(RETRIEVE_METADATA_DIALOG);
                                    // With no tag info the item's title is used and artist, album
                                    // and year are emptied; the description always comes from the
                                    // item and stream statistics are always empty for files.
                                    if (info != null) {
                                        trackInfoTitle = info.getTitle();
                                        trackInfoArtist = info.getArtist();
                                        trackInfoAlbum = info.getAlbum();
                                        trackInfoYear = info.getYear();
                                    } else {
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    // Show the track info dialog
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    final TrackInfoLoader trackInfoLoader = new TrackInfoLoader(listener);
                    trackInfoTask = trackInfoLoader;
                    try {
                        String fileName = audioItem.uri;
                        String trackFolder = playlist.folder;
                        // The asset path joins the playlist folder and file name: folder tracks
                        // and file ep1.mp3 give tracks/ep1.mp3, while a null or empty folder
                        // leaves ep1.mp3.
                        String path = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + fileName : fileName;
                        trackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(RETRIEVE_METADATA_DIALOG);
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote and local files that are neither streams nor assets read their tags
                // through CoverLoader.
                final CoverLoader coverLoader = new CoverLoader(listener);
                trackInfoTask = coverLoader;
                coverLoader.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, for example after recreation following a cancelled read, the
            // progress dialog is removed on the next main-loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(RETRIEVE_METADATA_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this same playlist
        // and the playlist has a current index.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean enableMenuItem = false;

            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentTrackIndex != -1) {
                    enableMenuItem = true;
                }
            }

            gotoCurrentTrack.setVisible(enableMenuItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group that started the request; a grant applies the
        // stored track as that sound type, and a denial does nothing more.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every outcome, including request codes passed to the
        // superclass.
        permissionRequestGroup = -1;
        permissionRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist can be expanded when the data is expired
        if (playlistExpandable) {
            AdLoader.checkInterstitialClosed();

            final PlaylistStatus status = Podcast24069_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-progress item is saved so onCreate can see that a metadata read was pending and
        // reopen with a zero max age.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog so the restored dialog opens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Spinner and menu flags are saved so a refresh in progress keeps its spinner across
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);
        seekBar = findViewById(R.id.seekbar);
        // Bind to audio service now
        if (!audioServiceBound && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
            Intent startIntent = new Intent("cloud.lornevia.quranabdallahmatroud.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is both started and bound; as a started service it keeps running
            // after onStop unbinds.
            cacheServiceBinding = true;
            final Intent startIntent = new Intent("cloud.lornevia.quranabdallahmatroud.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(startIntent);

            bindService(startIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");

            // See if anything new needs to be merged into it
            audioCacheService.mergeFile("Podcast24069_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters and nulls it,
        // so the null check prevents double registration.
        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.broadcast.STATE_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Podcast24069_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if (audioServiceBound || audioServiceStartRequested) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceStartRequested = false;
        }

        // The cache is detached from the adapter before it is saved and the reference dropped, so
        // rows do not read a service that is being unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are nulled so setStatusText and the seek bar are looked up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden because the receiver that would hide it is no longer registered.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int headingsColor) {
        // A background color of -1 is ignored and the previous toolbar color is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a listening-to phrase: the title, then in parentheses album, artist and formatted
     * date for those that are present, then the URI. Title Episode 3, album Talks and artist Host
     * give "Episode 3 (Talks, Host) ep3.mp3"; a date alone gives "Episode 3 (date) ep3.mp3".
     * Without a title only the URI is used, and with neither the phrase wraps an empty string.
     */
    private String buildSharePhrase(final AudioItem item) {
        String trackTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            final String title = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.date;
            final boolean albumAvailable = album != null && album.length() > 0;
            final boolean artistAvailable = artist != null && artist.length() > 0;
            final boolean yearAvailable = year != null && year.length() > 0;

            trackTitle = title;

            if (albumAvailable || artistAvailable || yearAvailable) {
                trackTitle += " (";

                if (albumAvailable) {
                    trackTitle += album;

                    if (artistAvailable) {
                        trackTitle += ", " + artist;
                    }

                    if (yearAvailable) {
                        // The date string is parsed by DateParser and shown abbreviated with
                        // FORMAT_SHOW_DATE in the device's locale.
                        final Date date = DateParser.parse(year);
                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (artistAvailable) {
                    trackTitle += artist;

                    if (yearAvailable) {
                        final Date date = DateParser.parse(year);
                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (yearAvailable) {
                    final Date date = DateParser.parse(year);
                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }

                trackTitle += ")";
            }

            // Separates the title block from the URI with one space.
            if (trackTitle.length() > 0) {
                trackTitle += " ";
            }
            trackTitle += item.uri;
        } else {
            final String filename = (item != null ? item.uri : null);
            if (filename != null && filename.length() > 0) {
                trackTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Remembers the request, then asks for storage permission: with a rationale needed an
     * explanation dialog comes first, otherwise the system prompt appears at once. The group
     * doubles as the request code so onRequestPermissionsResult knows which sound type to apply.
     * When permission is already granted the sound is applied immediately and the request cleared.
     */
    private void requestStoragePermission(final int group, final int item) {
        permissionRequestGroup = group;
        permissionRequestItem = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK asks the system using the remembered group as request code;
                                // Cancel, any other button and cancelling the dialog all drop the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24069.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestGroup = -1;
                                        permissionRequestItem = -1;
                                        break;
                                    default:
                                        permissionRequestGroup = -1;
                                        permissionRequestItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestGroup = -1;
                                permissionRequestItem = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Only the three ringtone-type groups reach this switch; any other group just clears
            // the request.
            switch (group) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestGroup = -1;
            permissionRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON if it is younger than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.LOAD",
                null, this, Podcast24069_PlaylistManager.class);
        loadIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME",
                "Podcast24069_playlist.json");

        loadIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Empties the six track-info fields.
     */
    void clearTrackInfo() {
        // Empty strings rather than nulls, so onPrepareDialog hides every optional section and
        // shows the no-title text.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Puts the track-info dialog's scroll back to the top.
     */
    void refreshTrackInfo() {
        // The stored offset is reset as well, so a later onPrepareDialog does not scroll back
        // down.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Fills an open dialog 2 from the fields: showDialog on the showing managed dialog runs
     * onPrepareDialog(2, dialog) again (onPrepareDialog can't be called with a null dialog).
     */
    void refreshTrackInfoViews() {
        // Only acts while the dialog's view is on screen; otherwise the fields are applied the
        // next time the dialog is shown.
        if (showingTrackInfo && trackInfoView != null && trackInfoView.isShown()) {
            showDialog(2);
        }
    }

    /**
     * Called from a loader callback, which may run off the main thread: the task state is cleared
     * at once and the dialog swap, field update and bad-URI bookkeeping are posted to the main
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(RETRIEVE_METADATA_DIALOG);
                    setStreamTrackInfo(audioItem, metadata);

                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    // The comparison is by reference with StreamMetadata.empty(), so only that
                    // instance counts as an empty result; such a stream URI is recorded so the
                    // next request skips the loader.
                    if (metadata == StreamMetadata.empty() && isNewBadHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata. With metadata the title gets two line
     * separators and the song title appended, and the statistics block lists, one per line, online
     * or offline status (status non-zero means online), current and unique listeners, peak,
     * maximum and bitrate. Without metadata only the item title is shown; artist, album and year
     * are always emptied.
     */
    private void setStreamTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        final String newline = System.getProperty("line.separator");
        if (metadata != null && metadata != StreamMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            final StringBuilder sb = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves OK and Cancel, so it tells them apart by the button constant
     * it receives.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A null URI is never new, so null never starts a metadata load.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The cache service maps the stored path to a file location; false when the service is unbound
     * or the path is null or empty.
     */
    private boolean isCachedFileAvailable(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        // The view is looked up lazily because onStop and playTrack null the reference.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Remembers the request and explains why write-settings access is needed; OK opens the system
     * screen for this app's package with request code 50, and onActivityResult continues from
     * there. Cancel or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(final int group, final int item) {
        permissionRequestGroup = group;
        permissionRequestItem = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:cloud.lornevia.quranabdallahmatroud"));
                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestGroup = -1;
                                permissionRequestItem = -1;
                                break;
                            default:
                                permissionRequestGroup = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestGroup = -1;
                        permissionRequestItem = -1;
                    }
                });
    }

    /**
     * Hands the freshly loaded playlist to the audio service, carrying over the current track and playback
     * state when the service is playing an equivalent playlist.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // The current and service playlists count as the same when they are one object or
                // when source, id, file name, folder, play order, ordering, repeat mode, detail
                // class, items and title all compare equal.
                final Playlist current = playlist;
                boolean samePlaylist = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.fileName, current.fileName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playOrder, current.playOrder)
                                || !ObjectUtils.equal(servicePlaylist.ordering, current.ordering)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.detailClassName, current.detailClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                // When they differ, the new playlist is taken over only if the service's playlist
                // is the same as the new one; otherwise the method returns and the service keeps
                // its list.
                if (!samePlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the one
                    // the service is playing. Otherwise the service's item is searched in the new
                    // list, first by equals and then by URI: for example a stored index 3 whose
                    // item moved to position 5 gives a current index of 5. An invalid result
                    // leaves the new playlist's index unchanged.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Look for the service's current item in the new playlist
                        final AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            trackIndex = -1;
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentServiceItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentServiceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so rows show playing or paused correctly
                // on the new playlist object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or when the checks above passed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each call starts a new sync task with no arguments; its result reaches onPostExecute on the
     * main thread.
     */
    private void startCacheSyncTask() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    // The receiver for the broadcasts the audio service sends.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another playlist's progress never moves this seek bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("cloud.lornevia.quranabdallahmatroud.broadcast.STATE_CHANGED".equals(action)) {
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the seek bar to 0.
                    final int position = intent.getIntExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("cloud.lornevia.quranabdallahmatroud.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text in the track title view; a missing
                // message changes nothing.
                final String errorMessage = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A status change redraws every row so download and playback badges update.
            if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String audioUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");

                if (audioUri != null && audioUri.length() > 0 && playlist != null) {
                    playlist.indexOf(audioUri);
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI");
                // The deletion toast appears only for URIs that belong to this playlist.
                if (deletedUri != null && deletedUri.length() > 0 && playlist != null && playlist.indexOf(deletedUri) != -1) {
                    Toast.makeText(Podcast24069.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's file trigger a new sync
                // and a redraw; other cache files are ignored.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast24069_cache.dat"))) {
                    startCacheSyncTask();

                    @SuppressWarnings("rawtypes")
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("cloud.lornevia.quranabdallahmatroud.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE");
                // Null or empty error messages are not shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24069.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // samePlaylist is computed against the old playlist before it is replaced, so it
            // records whether the service was on this screen's list or had none. The new playlist
            // comes from the manager's static holder, gets repeat off and the current play order,
            // is synced with the service, shown, saved and, when samePlaylist held, handed to the
            // service.
            if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded from its embedded source or from disk
                // - Set playlist object in this UI
                // - Set playlist object in audio service
                // - Save playlist
                // - Refresh adapter

                final boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playOrder = getPlayOrder();

                final Playlist freshPlaylist = Podcast24069_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    // Save the playlist for next use
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is fetched from its source.
                expandPlaylist();
            } else if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was refreshed from its source (expanded)
                // - Set playlist object in this UI
                // - Set playlist object in audio service
                // - Refresh adapter

                final boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder playOrder = getPlayOrder();

                final Playlist freshPlaylist = Podcast24069_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();
            } else if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusKey = intent.getStringExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // The status travels as an enum name; Enum.valueOf throws
                    // IllegalArgumentException for a name PlaylistStatus does not contain. Only an
                    // expansion error hides the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asynchronous task that brings the audio cache in line with the files on the device and with what the
     * audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The services are read once: onStop and onDestroy null the fields while this runs.
            final AudioCacheService audioCacheService = Podcast24069.this.audioCacheService;
            final AudioService audioService = Podcast24069.this.audioService;
            if (playlist == null || audioCacheService == null) {
                return false;
            }

            final String status = Environment.getExternalStorageState();
            // Storage counts as readable when mounted either read-write or read-only, since
            // checking files needs only read access.
            final boolean storageReadable = Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
            final boolean networkAccessAllowed = NetworkChecker.isNetworkAllowed();

            boolean changed = false;

            // If media player exists, also sync with what it is playing
            if (audioService != null) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service is on another playlist, the empty item stands in for the
                // current file, so no item of this list matches it.
                final AudioItem currentPlayingFile = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                final int n = playlist.size();
                // The loop checks isCancelled on every pass so onStop's cancel ends it early.
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    final AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    final String uri = audioItem.uri;
                    final boolean currentItemMatches = audioItem.matches(currentPlayingFile);

                    if (audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.keep) {
                            // File no longer available
                            if (!(storageReadable && isCachedFileAvailable(cacheItem.filePath))) {
                                audioCacheService.setKeepFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            if (storageReadable && isCachedFileAvailable(cacheItem.filePath)) {
                                audioCacheService.setKeepFlag(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }

                            changed = true;
                        }

                        CacheItem.CacheStatus cacheStatus = cacheItem.status;

                        // Start queued downloads when the network allows
                        if (networkAccessAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                            // Only remote non-stream items are downloaded; queued entries for
                            // other items stay queued.
                            if (audioItem.isRemote() && !audioItem.type.isStream()) {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                        } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                cacheStatus == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !currentItemMatches)) {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                            changed = true;
                        }
                    }

                    // Update the audio cache service with what the audio media player is currently doing
                    if (playingThisPlaylist && currentItemMatches) {
                        CacheItem.CacheStatus playerStatus;
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                playerStatus = CacheItem.CacheStatus.STREAMING;
                            } else {
                                playerStatus = CacheItem.CacheStatus.PLAYING;
                            }
                        } else if (audioService.isPaused()) {
                            playerStatus = CacheItem.CacheStatus.PAUSED;
                        } else {
                            continue;
                        }
                        audioCacheService.setStatus(uri, playerStatus);
                        changed = true;
                    }
                }
            } else {
                // Without a service only the keep flag and downloaded status are reconciled;
                // player-related statuses are left as they are.
                final int n = playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    final AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    final String uri = audioItem.uri;

                    if (audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.keep) {
                            if (storageReadable && isCachedFileAvailable(cacheItem.filePath)) {
                                continue;
                            }
                            audioCacheService.setKeepFlag(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (storageReadable && isCachedFileAvailable(cacheItem.filePath)) {
                                // Make sure it doesn't get removed from cache
                                audioCacheService.setKeepFlag(uri, true);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The rows are redrawn only for an uncancelled run that changed something while the
            // list still exists.
            final Boolean stateChanged = (Boolean) result;
            if (!isCancelled() && stateChanged && recyclerView != null) {
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void openEpisode(final int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        final Intent episodePageIntent = new Intent(this, Podcast24069_Episode.class);
        episodePageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodePageIntent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist is published through the manager because the episode screen receives only
        // the index; the launch itself goes through AdLoader.showInterstitial with an
        // IntentLauncher wrapping the intent.
        Podcast24069_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, episodePageIntent));
    }

    /**
     * Fills a row's context menu from the item and its cache and player state. Invalid indexes get
     * no menu entries at all; an unbound cache service leaves only Share. Remote items that are
     * not local and not downloaded get download, stream and transport entries; the rest get play,
     * transport and delete entries. For example a remote, undownloaded episode with status NONE
     * that is not playing, with offline caching off, gets Stream, Rewind when saved progress
     * exists, and Share when allowed.
     */
    @Override
    public final void onCreateEpisodeContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Enqueueable means a remote item that is not a local file and not already downloaded.
            final boolean canEnqueue = audioItem != null && audioItem.isRemote() &&
                    !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri);

            if (canEnqueue) {
                if (offlineCacheEnabled) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        if (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        }
                    }

                    // Both download entries need a status other than queued, downloading,
                    // downloaded or playing; download-and-play is also hidden while the item is
                    // streaming.
                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        contextMenu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, trackIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                boolean canCancelDownload = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                    if (status == CacheItem.CacheStatus.DOWNLOADING) {
                        canCancelDownload = true;
                    }
                }
                if (canCancelDownload) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                    if (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_STREAM, trackIndex, 0,
                            R.string.audio_context_menu_stream);
                }

                final boolean audioServicePlaying = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                // Transport entries apply only to the current track of the playlist the service is
                // playing.
                final boolean playlistTrack = (audioServicePlaying && playlist.isCurrentIndex(trackIndex));

                if (playlistTrack && audioService.isPlaying()) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_PAUSE, trackIndex, 0,
                            R.string.audio_context_menu_pause);
                }
                // Stop appears while playing or paused, and Rewind only when the player position
                // is past zero; for other tracks Rewind appears when a saved progress greater than
                // zero exists.
                if (playlistTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_STOP, trackIndex, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // Not enqueuable: offer play, pause, stop, rewind and delete as the state allows
                final boolean audioServicePlaying = (audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                final boolean playlistTrack = (audioServicePlaying && playlist.isCurrentIndex(trackIndex));
                // Here the playlist's stored playback state decides: Play unless this is the
                // current track and it is playing, Pause while playing or preparing, Stop unless
                // stopped.
                AudioService.PlaybackState state = playlist.playbackState;

                if (!playlistTrack || state != AudioService.PlaybackState.Playing) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAY, trackIndex, 0,
                            R.string.audio_context_menu_play);
                }

                if (playlistTrack) {
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(CONTEXT_MENU_GROUP_ID_PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(CONTEXT_MENU_GROUP_ID_STOP, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_REWIND, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items the cache holds as downloaded.
                if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                    contextMenu.add(CONTEXT_MENU_GROUP_ID_DELETE, trackIndex, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareAllowed) {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_SHARE, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 marks an entry not built by this screen and goes to
        // the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // Ringtone-type actions need write-settings access first; when it is already allowed
            // the flow continues straight to the storage permission step.
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUP_ID_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:

                // Display the selected track's info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog for the progress
                        // dialog knows which track to read.
                        pendingTrackInfoItem = audioItem;
                        showDialog(RETRIEVE_METADATA_DIALOG);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND,
                                index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_ALARM_SOUND, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                // A missing playlist or item gives a toast instead of a share sheet.
                if (shareAllowed) {
                    int errorStringId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {

                            String sharePhrase = buildSharePhrase(audioItem);
                            if (sharePhrase.length() == 0) {
                                sharePhrase = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharePhrase);
                        } else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                    }
                    if (errorStringId != 0) {
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote files that are not streams can be downloaded
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // Create identifier for this Play request chain.
                        int requestCode = RequestCodes.next();

                        // Build play intent.
                        PendingIntent playIntent = buildPendingPlayIntent(this,
                                playlist, index, audioItem.title, requestCode);

                        // A null pending intent is reported as a failure to start the audio
                        // service.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                // Ask the cache service to download the file
                                Intent downloadIntent = new Intent(
                                        "cloud.lornevia.quranabdallahmatroud.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY_INTENT",
                                        playIntent);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote files that are not streams can be downloaded
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // Plain download without autoplay, sent directly or through the service's
                        // DOWNLOAD action depending on the binding.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            // Ask the cache service to download the file
                            Intent downloadIntent = new Intent(
                                    "cloud.lornevia.quranabdallahmatroud.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes through the DELETE action when the cache service is not
                        // bound, so it works either way.
                        if (audioCacheService == null) {

                            Intent deleteIntent = new Intent(
                                    "cloud.lornevia.quranabdallahmatroud.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.FROM_URI",
                                    audioItem.uri);

                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownloaded(audioItem.uri);
                        }
                    }
                }
                break;
            // Stream and Play share playTrack, which decides between the downloaded file and the
            // network through the service.
            case CONTEXT_MENU_GROUP_ID_STREAM:
            case CONTEXT_MENU_GROUP_ID_PLAY:
                playTrack(index);

                break;
            case CONTEXT_MENU_GROUP_ID_PAUSE:
                if (audioService != null) {
                    final boolean audioServicePlaying = (playlist != null && playlist
                            .isSamePlaylist(audioService.getPlaylist()));

                    // Pause and Stop act only when the chosen row is the current track of the
                    // playlist the service plays.
                    if (audioServicePlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setNotifyStateChanges(true);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_STOP:
                if (audioService != null) {
                    final boolean audioServicePlaying = (playlist != null && playlist
                            .isSamePlaylist(audioService.getPlaylist()));

                    if (audioServicePlaying && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setNotifyStateChanges(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ID_REWIND: {
                if (audioService != null && playlist != null) {
                    final boolean audioServicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    boolean progressSeek = false;
                    // For the playing track the player seeks to 0 and the saved progress is reset;
                    // for any other track only the saved progress is reset, which needs the cache
                    // service. The list is redrawn when either happened.
                    if (audioServicePlaying && playlist.isCurrentIndex(index)) {
                        progressSeek = true;
                        audioService.playerType = 2;
                        audioService.setNotifyStateChanges(true);
                        // Seek to beginning
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            progressSeek = true;
                        }
                    }

                    if (progressSeek) {
                        @SuppressWarnings("rawtypes")
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including cases where no action could be taken.
        return true;
    }

    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Sets the repeat mode for the audio service and playlist objects and shows a confirmation toast.
     *
     * @param mode         Repeat mode.
     * @param toastMessage Message to show indicating repeat mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode name is stored under REPEAT_MODE with commit, which writes synchronously before
        // returning.
        final SharedPreferences state = getSharedPreferences("cloud.lornevia.quranabdallahmatroud.SoundBoardActivity",
                MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor prefEditor = state.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        // No toast for null or empty messages; the reused toast replaces its text instead of
        // queueing another.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both service and playlist exist and the service holds the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Marks the track as current, then, when both the adapter item and the service exist, hands
     * the playlist to the service and sends PLAY for that index. Without a connected service
     * nothing is sent and the track only becomes current locally.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setNotifyStateChanges(true);

            // Start playback
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.TRACK_INDEX", trackIndex);

            // Seek to saved progress
            if (audioCacheService != null) {
                // A saved progress of 0 or more becomes the start offset: 90,000 ms resumes the
                // track at 1:30. Negative values play from the start.
                final int progressMillisec = audioCacheService.getProgress(audioItem.uri);
                if (progressMillisec >= 0) {
                    playIntent.putExtra("cloud.lornevia.quranabdallahmatroud.extra.SEEK_TO", progressMillisec);
                }
            }

            startService(playIntent);

            // Nulled so the next setStatusText looks the view up again.
            trackTitleView = null;

            // If not already bound to the audio service, bind
            if (!audioServiceBound) {
                audioServiceStartRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the selected track as a ringtone, notification sound, or alarm.
     *
     * @param trackIndex  Index of selected track.
     * @param soundSource Type of assignment: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or
     *                    TYPE_ALARM.
     */
    private void setAsRingtone(final int trackIndex, final int soundSource) {
        // Cannot set audio file as ringtone if external storage is not available
        if (!isExternalStorageMounted()) {
            // External storage must be mounted read-write; a read-only mount gets the same error.
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(soundSource));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        String error = null;
        if (playlist != null) {
            // Checks run in order: playlist present, index valid, item present, not a live stream,
            // and telephony available when setting a ringtone; notification and alarm sounds work
            // without telephony. Only the first failure is reported.
            AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex)
                    : null);
            if (audioItem != null) {
                // Cannot set a stream as a ringtone
                if (audioItem.type.isStream()) {
                    error = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(soundSource));
                } else {
                    // Can't set ringtone on devices without telephony
                    final boolean hasTelephony = hasTelephony();
                    if (!hasTelephony && soundSource == RingtoneManager.TYPE_RINGTONE) {
                        error = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        // The service receives the item, the playlist folder and the ringtone
                        // type; its result arrives as a local broadcast for SetRingtoneReceiver.
                        final Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        setRingtoneIntent.putExtra("cloud.lornevia.quranabdallahmatroud.SetRingtoneService.RINGTONE_TYPE",
                                soundSource);

                        startService(setRingtoneIntent);
                    }
                }
            } else {
                error = getString(R.string.error_could_not_get_selected_item);
            }
        } else {
            error = getString(R.string.error_no_playlist);
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the localized name of a ringtone type.
     *
     * @param soundSource Type of assignment: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
     * @return Localized name of the type.
     */
    private String getRingtoneTypeName(final int soundSource) {
        int typeStringId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (soundSource) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundSource);
        }
        return getString(typeStringId);
    }

    /**
     * Publishes a skeleton playlist built from the bundled resource path before asking the manager
     * to expand it from the track file, title, description and type arrays, with saving after
     * expansion requested. The reply arrives as PLAYLIST_EXPANDED or an error, either of which
     * hides the spinner shown here.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24069_PlaylistManager.class);

        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.resourcePath = "Podcast24069/podcast_playlist_645681_409637_24069";
        playlistBuilder.ordering = Playlist.Ordering.MANUAL;
        playlistBuilder.playOrder = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailClassName = "cloud.lornevia.quranabdallahmatroud.Podcast24069_Episode";

        Podcast24069_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24069_track_files);
        expandIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24069_track_titles);
        expandIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24069_track_descriptions);
        expandIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24069_track_types);
        expandIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME",
                "Podcast24069_playlist.json");
        expandIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshSpinner();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and as both click and
        // source listener; later calls swap in the new playlist and, when bound, the cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }

        // Restore scroll position
        restoreScrollPosition();

        // Auto play the requested track
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads as isStopped() || (isPaused() &&
                // !samePlaylist). A service paused on this list does not restart.
                final boolean shouldPlay = (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist);

                if (shouldPlay) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean shouldPlay = (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist);

                if (shouldPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreScrollPosition() {
        // Reads the row index from this activity's private preferences, defaulting to 0 so a first
        // visit opens at the top.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row: when row 4 is partly visible and row 5 is the
            // first whole one, 5 is stored; -1, when no row is fully visible, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state name and current index are stored with the scroll row,
                    // and commit writes them synchronously.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 the write-settings permission is granted at install, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // Without a TelephonyManager the device is assumed to have telephony; otherwise a
            // phone type of NONE means it has none.
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false here.
        final String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * With a menu item present, a ProgressBar replaces its icon and the flag is cleared; without
     * one the flag is set so onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshSpinner() {
        boolean wasNull = (refreshMenuItem == null);

        if (!wasNull) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }

        refreshSpinnerOn = wasNull;
    }

    private void hideRefreshSpinner() {
        // Restores the normal icon and cancels any request waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinnerOn = false;
    }

    /**
     * The manager reads the playlist from its static holder, so it is published before the SAVE
     * intent, which carries only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("cloud.lornevia.quranabdallahmatroud.Podcast24069.PlaylistManager.action.SAVE",
                null, this, Podcast24069_PlaylistManager.class);
        saveIntent.putExtra("cloud.lornevia.quranabdallahmatroud.PlaylistManager.extra.FILENAME",
                "Podcast24069_playlist.json");

        Podcast24069_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }
}
