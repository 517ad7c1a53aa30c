/*
 * A test helper whose state is all static: one ServiceController per service class, a queue of
 * AsyncTask runnables captured in place of the real executor, and a start-id counter. setUp must
 * run first in each test, because it resets that state and the app's statics and installs the
 * bindings that route bindService to the same instances that settle later starts. settle and
 * advance then drive the app step by step, and describe turns the current screen into text for
 * assertions.
 */
package cloud.lornevia.quranabdallahmatroud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import feedhost.FeedServer;

/**
 * Does the platform's part for the app under Robolectric, which runs no service by itself: a service named by
 * startService gets onStartCommand on one instance per class, bindService connects to that same instance, the
 * services' worker threads and the app's AsyncTasks are run until everything rests, and MediaPlayer knows every
 * data source. The feed host is the local server in stubs/feedhost.
 */
final class AppHost {
    /** Length Robolectric's MediaPlayer gives every episode. */
    static final int EPISODE_MILLIS = 60000;

    /**
     * Insertion order is kept, so settle visits service worker threads in the order the services
     * were first used.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Filled by the executor override in setUp; settle runs the oldest entry, one per round.
     */
    private static final List<Runnable> backgroundWork = new ArrayList<>();
    /**
     * Never reset, so start ids keep rising across tests in one JVM and each onStartCommand gets a
     * fresh one.
     */
    private static int startId;

    private AppHost() {
    }

    /**
     * Call before starting a screen: the feed server, the known media and the bindings of the app's bind intents.
     */
    static void setUp() throws Exception {
        // The site folder is resolved against the directory the tests run from.
        FeedServer.start(new File("stubs/feedhost/site").getAbsoluteFile());
        // Each test is a fresh process: no cache maps or playlist left from the last one, storage mounted.
        setStatic(AudioCacheService.class, "cacheMaps", null);
        setStatic(Podcast24069_PlaylistManager.class, "currentPlaylist", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services.clear();
        backgroundWork.clear();
        // From here on AsyncTask execution only queues work; nothing runs until settle takes it
        // from backgroundWork.
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        // Every data source gets the same 60 second length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0));
        // Each binding needs the service instance, so bindTo creates the controller that later
        // starts reuse; both AudioService actions reach one instance.
        bindTo(AudioService.class, "cloud.lornevia.quranabdallahmatroud.audio.action.START");
        bindTo(AudioService.class, "cloud.lornevia.quranabdallahmatroud.audio.action.PLAY");
        bindTo(AudioCacheService.class, "cloud.lornevia.quranabdallahmatroud.AudioCache.action.START");
    }

    /** The running instance of a service class, created on first use as Android does. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> serviceClass) {
        // The unchecked cast holds because each controller is stored under the class it was built
        // from.
        return (T) controller(serviceClass).get();
    }

    /**
     * Runs the main looper, delivers started services, runs the services' worker threads and the queued AsyncTasks,
     * until nothing is left to do.
     */
    static void settle() throws Exception {
        final ShadowApplication app = shadowOf(application());
        // The cap of 10000 rounds turns endless work into an exception instead of a hang.
        for (int round = 0; round < 10000; round++) {
            // The main looper runs first, so posted messages can start services or queue tasks
            // before those are looked for.
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            Intent previous = null;
            for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
                // bindService records its intent as started too; startService and bindService with one intent object
                // (as the screens do) is one start.
                if (intent != previous) {
                    // Each delivery takes the next start id and uses controller(), which creates
                    // the service if it was never bound.
                    controller(Class.forName(intent.getComponent().getClassName()))
                            .withIntent(intent).startCommand(0, ++startId);
                }
                previous = intent;
                worked = true;
            }
            // Iterating a copy lets a stopped service be removed from the map inside the loop.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                final Service service = controller.get();
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper thread; idling that
                    // looper runs onHandleIntent for everything queued.
                    shadowOf(workerLooper((IntentService) service)).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        // destroy() runs the main looper, which may start more work
                        controller.destroy();
                        // Once removed, the next start builds and creates a new instance, as after
                        // a real stopSelf.
                        services.values().remove(controller);
                        worked = true;
                    }
                }
            }
            if (!backgroundWork.isEmpty()) {
                // One task per round, so its onPostExecute and anything it posts pass through the
                // main looper before the next task runs.
                backgroundWork.remove(0).run();
                worked = true;
            }
            // Rest means a round that delivered no start, stopped no service and ran no task, with
            // the main looper still idle afterwards.
            if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not come to rest");
    }

    /** Lets the given time pass on the app's clock, settling after each second. */
    static void advance(final long millis) throws Exception {
        // Time passes in steps of at most one second, e.g. 2500 ms runs 1000, 1000 and 500,
        // settling after each so timers and the work they start interleave.
        for (long left = millis; left > 0; left -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, left)));
            settle();
        }
    }

    /** What the screen shows: the toolbar's title, then each visible text line by line, rows of the list indented. */
    static String describe(final Activity activity) {
        final StringBuilder sb = new StringBuilder();
        describe(activity.getWindow().getDecorView(), sb, "");
        return sb.toString();
    }

    private static void describe(final View view, final StringBuilder sb, final String indent) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Toolbar) {
            // A toolbar prints its title in brackets, and its children are not visited.
            sb.append(indent).append("[").append(((Toolbar) view).getTitle()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // The list's rows are the children of the recycler's one inner layout.
            final boolean rows = group.getParent() instanceof View && ((View) group.getParent()).getId() == R.id.recycler;
            // Rows are numbered from 1 and their contents indented two more spaces; a list inside
            // a row is indented further.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (rows) {
                    sb.append(indent).append("- row ").append(i + 1).append('\n');
                }
                describe(group.getChildAt(i), sb, rows ? indent + "  " : indent);
            }
        }
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static void bindTo(final Class<? extends Service> serviceClass, final String action) {
        final Intent intent = new Intent(action, null, application(), serviceClass);
        // Robolectric then answers bindService for a matching intent with this binder, taken from
        // the instance that settle will start.
        shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application(), serviceClass), service(serviceClass).onBind(intent));
    }

    private static ServiceController<? extends Service> controller(final Class<?> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate at once, as the platform does before the first start or bind.
            controller = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }

    private static void setStatic(final Class<?> owner, final String name, final Object value) throws Exception {
        final Field field = owner.getDeclaredField(name);
        // setAccessible allows private statics to be cleared; the names passed in must match the
        // fields of the app classes.
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Looper workerLooper(final IntentService service) throws Exception {
        // mServiceLooper is private in the platform IntentService and has no accessor, so it is
        // read by reflection.
        final Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }
}
