/*
 * Drives AudioService from the launcher list, its rows' context menus and the episode screen under
 * Robolectric, then checks playback state, position, track index, chosen data source and
 * broadcasts. setUp records every ShadowMediaPlayer as it is created, so lastSource can read the
 * newest player's data source. It also registers a local receiver that turns each service
 * broadcast into a short string in heard. Each action is followed by AppHost.settle or
 * AppHost.advance, so queued work and simulated playback time run before the asserts.
 * assertPlaying ties an episode's 1-based number to the service's 0-based index and to its URL.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.lornevia.quranabdallahmatroud.AudioService.PlaybackState;

/**
 * AudioService as the list's player bar and context menu and the episode screen's buttons and controls menu
 * drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * An episode's URL is this prefix plus its 1-based number and ".mp3", so episode 2 is track
     * index 1.
     */
    private static final String EPISODE = "http://podcast.example.invalid/episodes/episode";
    /**
     * Prefix of every extra key; the receiver and play append names such as STATE or TRACK_INDEX
     * to it.
     */
    private static final String EXTRA = "cloud.lornevia.quranabdallahmatroud.extra.";
    /** The service's broadcasts, each as its action's last word and its main extra. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every player created during the test, in creation order. The last one holds the source now
     * loaded, and the count shows how many times a source was opened.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // The listener fires for each player the service builds, so the test sees players it never
        // creates itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final IntentFilter filter = new IntentFilter();
        // Only these five actions reach heard; any other broadcast the service sends is not
        // recorded.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("cloud.lornevia.quranabdallahmatroud.broadcast." + action);
        }
        // An IntentFilter matches an intent only if all of the intent's categories are in the
        // filter, so adding DEFAULT also admits broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first extra present wins, in this order: STATE gives "STATE_CHANGED
                // Playing"; FILE gives the file and seek position, e.g. "POSITION_CHANGED <url>
                // 0"; TRACK_INDEX gives "TRACK_CHANGED 1"; then TITLE; otherwise ERROR_MESSAGE. A
                // broadcast carrying both STATE and FILE is recorded by its state alone.
                final String what = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE")
                        : intent.hasExtra(EXTRA + "FILE") ? intent.getStringExtra(EXTRA + "FILE") + " " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1)
                        : intent.hasExtra(EXTRA + "TRACK_INDEX") ? String.valueOf(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1))
                        : intent.hasExtra(EXTRA + "TITLE") ? intent.getStringExtra(EXTRA + "TITLE") : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // Only the action's last dot-separated word is kept, so an error broadcast is
                // stored as "ERROR <message>".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + what);
            }
        }, filter);
    }

    @Test
    public void playerBarButtonsDriveTheServiceAndShowItsTime() throws Exception {
        final Podcast24069 list = launch().get();
        click(list, R.id.play);
        assertPlaying(1);
        // 3000 simulated milliseconds move playback three seconds, which the bar shows as "0:03".
        AppHost.advance(3000);
        assertEquals("0:03", text(list, R.id.time_current));
        click(list, R.id.pause);
        assertEquals(PlaybackState.Paused, player().getPlaybackState());
        click(list, R.id.next);
        assertPlaying(2);
        click(list, R.id.prev);
        assertPlaying(1);
        click(list, R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getPlaybackState());
        click(list, R.id.indicator_shuffle);
        click(list, R.id.indicator_repeat);
        // The repeat indicator sets the mode on the service's playlist and also stores its name
        // under REPEAT_MODE in this preferences file.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", app.getSharedPreferences("cloud.lornevia.quranabdallahmatroud.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // Each tap moves on from the mode in force: single, all, off.
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
    }

    @Test
    public void contextMenuOffersWhatTheEpisodeStateAllowsAndActs() throws Exception {
        final Podcast24069 list = launch().get();
        // Row 0 is episode 1; it is neither cached nor playing, so its menu offers only Stream.
        assertEquals(Arrays.asList("Stream"), longPress(row(list, 0)));
        choose(row(list, 0), "Stream");
        assertPlaying(1);
        assertTrue(player().isStreaming());
        // Playback is moved past zero here so that the later Rewind visibly returns it to 0:00.
        AppHost.advance(2000);
        // (Stream stays offered: the list syncs its cache status with the player only when it binds.)
        assertTrue(longPress(row(list, 0)).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
        choose(row(list, 0), "Pause");
        assertEquals(PlaybackState.Paused, player().getPlaybackState());
        final List<String> paused = longPress(row(list, 0));
        // Once paused, Pause drops out of the menu while Stop and Rewind stay.
        assertTrue(paused.containsAll(Arrays.asList("Stop", "Rewind")) && !paused.contains("Pause"));
        choose(row(list, 0), "Rewind");
        assertEquals(0, player().getPosition());
        assertEquals("0:00", text(list, R.id.time_current));
        choose(row(list, 0), "Stop");
        assertEquals(PlaybackState.Stopped, player().getPlaybackState());
        // A downloaded episode offers play (from its file) and delete instead of stream.
        final File file = cached(2);
        assertEquals(Arrays.asList("Play", "Delete download"), longPress(row(list, 1)));
        choose(row(list, 1), "Play");
        assertEquals(PlaybackState.Playing, player().getPlaybackState());
        // A cached episode is opened from its file path, not from its URL.
        assertEquals(toDataSource(file.getPath()), lastSource());
        assertTrue(player().isPlayingLocalFile());
    }

    @Test
    public void trackEndMovesOnByRepeatModeAndBroadcastsIt() throws Exception {
        launch();
        // play clears heard first, so the list holds only this play's broadcasts in the order
        // sent: index, title, Preparing, Playing, then position 0 of the URL.
        play(0);
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Episode 1: Al-Fatiha",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED " + EPISODE + "1.mp3 0"), heard);
        // OFF: the next episode in order, and a stop after the last.
        AppHost.advance(AppHost.EPISODE_MILLIS + 1000);
        assertPlaying(2);
        assertTrue(heard.contains("TRACK_CHANGED 1"));
        // Index 2 is the last of the three episodes, so with OFF its end leads to Stopped.
        play(2);
        AppHost.advance(AppHost.EPISODE_MILLIS + 1000);
        assertEquals(PlaybackState.Stopped, player().getPlaybackState());
        assertTrue(heard.contains("STATE_CHANGED Stopped"));
        // ALL_TRACKS wraps to the first; ONE_TRACK plays it again from the start.
        player().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, the end of index 2 wraps to index 0, which is episode 1.
        play(2);
        AppHost.advance(AppHost.EPISODE_MILLIS + 1000);
        assertPlaying(1);
        player().setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The count is taken before the ONE_TRACK replay; the replay must open exactly one new
        // player.
        final int loaded = players.size();
        // Episode 1 already has about a second played from the overrun above, so EPISODE_MILLIS
        // more reaches its end. A position under 2000 afterwards shows the replay started again
        // from zero.
        AppHost.advance(AppHost.EPISODE_MILLIS);
        assertPlaying(1);
        assertEquals(loaded + 1, players.size());
        assertTrue(player().getPosition() < 2000);
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() throws Exception {
        final ActivityController<Podcast24069> screen = launch();
        // The playlist is captured before the list is destroyed so that its id can be compared
        // after the restart.
        final Playlist saved = player().getPlaylist();
        screen.pause().stop().destroy();
        AppHost.settle();
        AppHost.setUp(); // a new process: no playlist in memory, only the saved file
        // The PLAY targets index 1 of a playlist the fresh service does not hold, so the service
        // must load it by id before it can play episode 2.
        Podcast24069.buildPendingPlayIntent(app, saved, 1, "", RequestCodes.next()).send();
        AppHost.settle();
        assertEquals(saved.id, player().getPlaylist().id);
        assertPlaying(2);
    }

    @Test
    public void playWaitingForThePlaylistPlaysTheExpandedFeed() throws Exception {
        // No saved playlist yet: the PLAY's own load finds none, so it waits until the list expands the feed.
        final Playlist.Builder builder = new Playlist.Builder(app);
        // Only the resource path is set and nothing is loaded from resources, so the PLAY carries
        // the playlist's identity without its items.
        builder.resourcePath = "Podcast24069/podcast_playlist_645681_409637_24069";
        Podcast24069.buildPendingPlayIntent(app, builder.build(), 1, "", RequestCodes.next()).send();
        AppHost.settle();
        // Launching the list expands the feed; the PLAY still waiting then plays index 1 of the
        // three-episode result.
        launch();
        assertPlaying(2);
        assertEquals(3, player().getPlaylist().size());
    }

    @Test
    public void playerErrorsAreBroadcastAndShownInTheStatus() throws Exception {
        // Episode 1's player fails 2000 ms into playback with what MEDIA_ERROR_UNKNOWN and extra
        // MEDIA_ERROR_IO; every other source plays normally for EPISODE_MILLIS.
        final MediaInfo failing = new MediaInfo(AppHost.EPISODE_MILLIS, 0);
        failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(toDataSource(EPISODE + "1.mp3"))
                ? failing : new MediaInfo(AppHost.EPISODE_MILLIS, 0));
        // Opening episode 2 throws, so it fails before any playback starts.
        ShadowMediaPlayer.addException(toDataSource(EPISODE + "2.mp3"), new IOException("unreachable"));
        final Podcast24069 list = launch().get();
        click(list, R.id.play); // fails 2 s in
        AppHost.advance(3000);
        assertEquals(PlaybackState.Stopped, player().getPlaybackState());
        assertError("Error: " + EPISODE + "1.mp3 (1, -1004)", list);
        click(list, R.id.next); // can't be opened
        assertEquals(PlaybackState.Stopped, player().getPlaybackState());
        assertError("Error: " + EPISODE + "2.mp3 (unreachable)", list);
    }

    @Test
    public void episodeScreenPlaysPausesAndSeeks() throws Exception {
        final Podcast24069 list = launch().get();
        final File file = cached(2);
        final Activity episode = open(list, 0);
        click(episode, R.id.play); // STREAM, the default play mode
        assertPlaying(1);
        assertTrue(player().isStreaming());
        AppHost.advance(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        click(episode, R.id.pause);
        assertEquals(PlaybackState.Paused, player().getPlaybackState());
        final SeekBar bar = episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, to seek to
        // 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AppHost.settle();
        assertEquals(30000, player().getPosition());
        // The seek is also stored as the episode's saved progress in the cache service, keyed by
        // its URL.
        assertEquals(30000, AppHost.service(AudioCacheService.class).getProgress(EPISODE + "1.mp3"));
        assertEquals("0:30", text(episode, R.id.time_current));
        // Episode 2 was cached at the top of the test, so its screen plays the file rather than
        // the stream.
        click(open(list, 1), R.id.play); // a cached episode plays its file
        assertEquals(PlaybackState.Playing, player().getPlaybackState());
        assertEquals(toDataSource(file.getPath()), lastSource());
    }

    @Test
    public void episodeControlsMenuStreamsPausesRewindsStopsAndPlays() throws Exception {
        final Podcast24069 list = launch().get();
        final Activity episode = open(list, 0);
        final View play = episode.findViewById(R.id.play);
        final View pause = episode.findViewById(R.id.pause);
        // On the episode screen, a long-press on the play or pause button opens the same controls
        // menu as a list row does.
        assertEquals(Arrays.asList("Stream"), longPress(play));
        choose(play, "Stream");
        assertPlaying(1);
        AppHost.advance(3000);
        // The cache status only follows the player when the list syncs it, so "Stream" may still be offered
        assertTrue(longPress(pause).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
        choose(pause, "Pause");
        assertEquals(PlaybackState.Paused, player().getPlaybackState());
        final List<String> paused = longPress(play);
        assertTrue(paused.containsAll(Arrays.asList("Stop", "Rewind")) && !paused.contains("Pause"));
        choose(play, "Rewind");
        assertEquals(0, player().getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        choose(play, "Stop");
        assertEquals(PlaybackState.Stopped, player().getPlaybackState());
        cached(2);
        final View cachedPlay = open(list, 1).findViewById(R.id.play);
        assertEquals(Arrays.asList("Play", "Delete download"), longPress(cachedPlay));
        choose(cachedPlay, "Play");
        assertEquals(PlaybackState.Playing, player().getPlaybackState());
        // Index 1 is episode 2, the cached one whose screen was just opened.
        assertEquals(1, player().currentTrackIndex);
    }

    private static ActivityController<Podcast24069> launch() throws Exception {
        // setup runs the list through create, start and resume; settle then lets its pending work
        // finish before the test uses it.
        final ActivityController<Podcast24069> list = Robolectric.buildActivity(Podcast24069.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppHost.settle();
        return list;
    }

    /** Opens the episode screen as a row's tap does. */
    private static Activity open(final Podcast24069 list, final int row) throws Exception {
        // The tap only records a start request, so the episode screen is built here from the
        // intent the list sent.
        row(list, row).performClick();
        AppHost.settle();
        final Intent started = shadowOf(list).getNextStartedActivity();
        final Activity episode = Robolectric.buildActivity(Podcast24069_Episode.class, started).setup().get();
        AppHost.settle();
        return episode;
    }

    private static AudioService player() {
        return AppHost.service(AudioService.class);
    }

    /** Sends the PLAY intent the screens send. */
    private void play(final int track) throws Exception {
        heard.clear();
        // The track travels as a 0-based TRACK_INDEX extra on the service's own play action.
        app.startService(new Intent(player().getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track));
        AppHost.settle();
    }

    private void assertPlaying(final int episode) {
        assertEquals(PlaybackState.Playing, player().getPlaybackState());
        // The service's index is 0-based while episode is 1-based: episode 1 is index 0.
        assertEquals(episode - 1, player().currentTrackIndex);
        assertEquals(toDataSource(EPISODE + episode + ".mp3"), lastSource());
    }

    private void assertError(final String message, final Activity list) {
        assertTrue(heard.contains("ERROR " + message));
        assertEquals(message, text(list, R.id.track_title));
    }

    private DataSource lastSource() {
        // Reads the newest player; it throws if no player has been created yet.
        return players.get(players.size() - 1).getDataSource();
    }

    /** Registers a downloaded copy of the episode in the shared cache, as a finished download leaves it. */
    private static File cached(final int episode) throws IOException {
        // The file path comes from the map, so the empty file lands where the cache map records
        // downloads.
        final AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        final File file = new File(map.getFilePath(EPISODE + episode + ".mp3"));
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so caching the same episode twice in
        // one test fails here.
        assertTrue(file.createNewFile());
        map.setDownloaded(EPISODE + episode + ".mp3", file.getPath());
        return file;
    }

    private static void click(final Activity activity, final int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(final Activity list, final int index) {
        // The rows are the children of the recycler's first child, taken here by child position.
        return ((ViewGroup) ((ViewGroup) list.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    /** Long-presses the view and returns the entries of the context menu it opens. */
    private static List<String> longPress(final View view) throws Exception {
        // Any earlier dialog is dismissed first, so the latest dialog after the long-press is the
        // new menu or an already-closed one.
        final Dialog old = ShadowDialog.getLatestDialog();
        if (old != null) {
            old.dismiss();
            AppHost.settle();
        }
        view.performLongClick();
        AppHost.settle();
        final List<String> out = new ArrayList<>();
        final Dialog menu = ShadowDialog.getLatestDialog();
        // If no menu is showing, the result is empty and choose's assert then fails with the
        // entry's name.
        if (menu != null && menu.isShowing()) {
            final ListView items = ((AlertDialog) menu).getListView();
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                out.add(String.valueOf(items.getAdapter().getItem(i)));
            }
        }
        return out;
    }

    /** Long-presses the view and chooses the entry: the window hands it to onContextItemSelected. */
    private static void choose(final View view, final String entry) throws Exception {
        final int position = longPress(view).indexOf(entry);
        assertTrue(entry, position >= 0);
        // The click goes by position in the dialog's list, which longPress just read from the same
        // adapter.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        AppHost.settle();
    }
}
