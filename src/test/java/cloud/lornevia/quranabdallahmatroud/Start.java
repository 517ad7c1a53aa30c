/*
 * Opens Podcast24069 with a MAIN intent in the LAUNCHER category, runs the activity through setup
 * and AppHost.settle, and prints AppHost.describe's text for the screen. It asserts nothing, so it
 * fails only when one of these steps throws.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (README): opens the launcher activity as the launcher does, lets the platform's part run, and
 * prints what the screen shows. Left out of the test run; `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost.setUp();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActivityController<Podcast24069> screen = Robolectric.buildActivity(Podcast24069.class, launch).setup();
        AppHost.settle();
        System.out.println(AppHost.describe(screen.get()));
    }
}
