// Stands in for the ad service, which is not rebuilt: it shows no ads.
package cloud.lornevia.quranabdallahmatroud;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdLoader {

    /**
     * No content ad is loaded, so the ad's layout is hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * No interstitial ad is shown: the launcher runs at once.
     */
    public static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    /**
     * No interstitial is ever open, so there is none to have closed.
     */
    public static void checkInterstitialClosed() {
    }

    /**
     * No ad holds anything to release when the activity stops.
     */
    public static void onStop(Activity activity) {
    }
}
