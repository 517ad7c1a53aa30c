/*
 * Exercises three separate pieces under Robolectric. SetRingtoneService is started with the intent
 * built in setAsSound, then checked through the local broadcasts that setUp's receiver collects,
 * the RingtoneManager defaults it sets and the media-store row it leaves. Podcast24069's
 * context-menu groups 1 to 3 are checked to start nothing. ScrimInsetsFrameLayout is drawn into
 * bitmaps before and after insets arrive. AppHost.setUp runs before each test, and AppHost.settle
 * runs after each action and before its assertions.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService, the list's switched-off sound entries, ScrimInsetsFrameLayout. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndViewTest {
    /**
     * Prefix ending in a dot; every action and extra name the service uses is formed by appending
     * a suffix, such as SERVICE + "ERROR".
     */
    private static final String SERVICE = "cloud.lornevia.quranabdallahmatroud.SetRingtoneService.";
    /**
     * Filled in arrival order by the receiver registered in setUp; a test clears it between stages
     * so each stage counts only its own broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        final IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A filter matches only when it lists every category the intent carries, so adding the
        // default category lets intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void cachedEpisodeBecomesTheNotificationSoundAndNoAudioIsAnError() throws Exception {
        // The platform's media provider names the type of what MediaStore holds (see SetRingtoneService).
        ShadowContentResolver.registerProviderInternal("0@media", new AudioTypeProvider());
        final String uri = "http://podcast.example.invalid/episodes/episode1.mp3";
        // The episode downloaded earlier: its file and its entry in the cache map the app keeps.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        final File cached = new File(cache.getFilePath(uri));
        // Files.write does not create missing folders, so without mkdirs it would throw for a
        // cache path whose folder is new.
        cached.getParentFile().mkdirs();
        final byte[] audio = "ID3 recitation".getBytes("UTF-8");
        Files.write(cached.toPath(), audio);
        // Marking the URI as downloaded at that path is what gives the service a local file to
        // copy; episode2 below gets no such entry.
        cache.setDownloaded(uri, cached.getAbsolutePath());

        setAsSound(new AudioItem(uri, "Episode 1: Al-Fatiha", "The opening surah.", AudioItem.Type.FILE),
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(1, broadcasts.size());
        final Intent set = broadcasts.get(0);
        assertEquals(SERVICE + "RINGTONE_SET", set.getAction());
        final Uri ringtone = set.getParcelableExtra(SERVICE + "RINGTONE_URI");
        // Only the requested type changes: the notification default becomes the broadcast URI
        // while the ringtone default stays unset.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
        // The media store's row: the episode's audio, a notification sound, in the shared Notifications folder.
        try (InputStream in = app().getContentResolver().openInputStream(ringtone)) {
            // The media-store copy must hold exactly the bytes written to the cache file.
            assertArrayEquals(audio, in.readAllBytes());
        }
        try (Cursor row = app().getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS,
                    new File(row.getString(row.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))).getParentFile().getName());
        }

        // An episode neither downloaded nor packaged: nothing to copy.
        broadcasts.clear();
        // This URI was never put in the cache map, and the item has a null description.
        setAsSound(new AudioItem("http://podcast.example.invalid/episodes/episode2.mp3", "Episode 2", null,
                AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "ERROR", broadcasts.get(0).getAction());
        assertEquals(app().getString(R.string.ringtone_error_no_audio),
                broadcasts.get(0).getStringExtra("cloud.lornevia.quranabdallahmatroud.extra.ERROR_MESSAGE"));
        // A failed attempt leaves the alarm default untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundEntriesDoNothingWhileSwitchedOff() throws Exception {
        final Podcast24069 screen = Robolectric.buildActivity(Podcast24069.class).setup().get();
        AppHost.settle();
        // Each of groups 1 to 3 is consumed (returns true); item id 0 is the same for all three.
        for (int group = 1; group <= 3; group++) {
            final RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(group);
            assertTrue(screen.onContextItemSelected(item));
        }
        // No service, settings screen, permission request or explanation dialog
        assertNull(shadowOf(app()).peekNextStartedService());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimDrawsItsForegroundInTheInsetsOnly() {
        final ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        final Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(before));
        // With no insets yet, even the top band stays transparent.
        assertEquals(Color.TRANSPARENT, before.getPixel(50, 5));

        // Insets of top 20 and bottom 10 on a 100-pixel-high view give bands over rows 0–19 and
        // 90–99. The checks below therefore expect red at y=5 and y=95, but not at y=50.
        layout.fitSystemWindows(new Rect(0, 20, 0, 10));
        // Once insets arrive, the layout must be set to draw, or draw would skip its foreground.
        assertFalse(layout.willNotDraw());
        final Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(after));
        assertEquals(Color.RED, after.getPixel(50, 5));
        assertEquals(Color.RED, after.getPixel(50, 95));
        assertNotEquals(Color.RED, after.getPixel(50, 50));
    }

    /** Sends the intent Podcast24069.setAsRingtone builds and lets the service run. */
    private static void setAsSound(final AudioItem item, final int type) throws Exception {
        final Intent intent = new Intent(app(), SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        // The cast picks the putExtra(String, String) overload, since a bare null would match
        // several overloads; the extra is still present with a null value.
        intent.putExtra(SERVICE + "AUDIO_FOLDER", (String) null);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        app().startService(intent);
        AppHost.settle();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Answers getType with audio/mpeg for every URI. Its query returns null, and its insert,
     * delete and update change nothing, so it supplies only the MIME type.
     */
    private static final class AudioTypeProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(final Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
