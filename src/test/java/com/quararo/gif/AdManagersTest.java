/*
 * Drives the interstitial, rewarded and native ad managers through remote-config values and
 * checks, as space-separated words in call order, the callbacks each show request reports. The
 * first test walks the interstitial throttle, dialog mode and the fallback page opened when no ad
 * fills. The second checks that a page nothing can open, or a finishing activity, still ends the
 * flow, for rewarded too. The third builds a dynamic fallback ad from a config list and follows
 * its click. The managers are reached through getInstance, so state from earlier requests carries
 * into later ones.
 */
package com.quararo.gif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import ads.InterstitialManager;
import ads.NativeManager;
import ads.RewardedManager;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.quararo.gif.ads.NativeDynamicModel;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AdManagersTest {
    /**
     * Used both as the config value for the fallback page and as the data the started intent must
     * carry.
     */
    private static final String PAGE = "https://example.com/fallback";

    /** Records the callbacks one show request gets, in order. */
    static class Calls implements InterstitialManager.InterstitialCallback {
        final StringBuilder log = new StringBuilder();
        public void onAdUnavailable() { log.append("unavailable "); }
        public void onAdLoading() { log.append("loading "); }
        public void onAdReady(InterstitialAd ad) { log.append("ready "); }
        public void onAdClosed() { log.append("closed "); }
    }

    /**
     * Returns the recorder only after TestEnv.idle, so callbacks posted later by the load are
     * already in its log.
     */
    private static Calls show(Activity activity, boolean force) {
        Calls calls = new Calls();
        InterstitialManager.getInstance().show(activity, calls, true, force);
        TestEnv.idle();
        return calls;
    }

    /**
     * Builds the config JSON by string joining; page goes inside quotes unescaped, so it must hold
     * no quote or backslash. Example: config(true, 0, "no") gives
     * {"Ads_dialog_Interstitial":true,"InterstitialAd_interval":0,"failed_in_re_ads_rurl":"no"}.
     */
    private static void config(boolean dialog, int interval, String page) throws Exception {
        TestEnv.remoteConfig("{\"Ads_dialog_Interstitial\":" + dialog + ",\"InterstitialAd_interval\":" + interval
                + ",\"failed_in_re_ads_rurl\":\"" + page + "\"}");
    }

    @Test
    public void interstitialThrottleDialogModeAndFallbackPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestEnv.browserFor(PAGE);

        // Not dialog mode: the caller is closed at once, the load runs in the background, no page opens.
        config(false, 60000, PAGE);
        // With dialog mode off the caller sees neither loading nor unavailable, only closed.
        assertEquals("closed", show(activity, false).log.toString().trim());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Dialog mode: load on request (forced: earlier tests' requests may lie inside the interval);
        // no fill opens the fallback page, whose result closes the flow.
        config(true, 60000, PAGE);
        Calls calls = show(activity, true);
        assertEquals("loading unavailable", calls.log.toString().trim());
        IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // The page is started for a result with request code 2024; passing that same code to
        // onActivityResult below is what closes the waiting flow.
        assertEquals(2024, page.requestCode);
        assertEquals(PAGE, page.intent.getDataString());
        InterstitialManager.getInstance().onActivityResult(2024, Activity.RESULT_CANCELED, null);
        assertEquals("loading unavailable closed", calls.log.toString().trim());

        // The page counts as a shown ad: a request inside the interval closes at once, unless forced.
        assertEquals("closed", show(activity, false).log.toString().trim());
        config(true, 60000, "no");
        // "no" disables the page: no fill closes the flow.
        assertEquals("loading unavailable closed", show(activity, true).log.toString().trim());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The throttle follows the configured interval: with 0 the same request loads.
        config(true, 0, "no");
        assertEquals("loading unavailable closed", show(activity, false).log.toString().trim());
    }

    /** Dialog mode, no fill, and the fallback page cannot open: the waiting caller is still closed. */
    @Test
    public void fallbackPageThatCannotOpenStillClosesTheCaller() throws Exception {
        config(true, 60000, PAGE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No app resolves the page.
        assertEquals("loading unavailable closed", show(activity, true).log.toString().trim());
        // A finished activity still gets the same three callbacks and starts nothing.
        activity.finish();
        assertEquals("loading unavailable closed", show(activity, true).log.toString().trim());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        StringBuilder log = new StringBuilder();
        RewardedManager.getInstance().show(activity, new RewardedManager.RewardedCallback() {
            public void onAdLoading() { log.append("loading "); }
            public void onLoadFailed(boolean closed) { log.append("failed ").append(closed).append(' '); }
            public void onAdReady(RewardedAd ad) { log.append("ready "); }
            public void onAdDismissed(boolean rewarded) { log.append("dismissed ").append(rewarded); }
        });
        TestEnv.idle();
        // The rewarded flow reports a failed load with closed false and then a dismissal without
        // reward, so its caller is released too; the last entry has no trailing space, hence the
        // exact string.
        assertEquals("loading failed false dismissed false", log.toString());
    }

    @Test
    public void nativeDynamicFallbackAd() throws Exception {
        File png = TestEnv.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad.png"), 0);
        // Malformed JSON in failed_native_rurl makes loadDynamicModel return null rather than
        // throw.
        TestEnv.remoteConfig("{\"failed_native_rurl\":\"{bad json\"}");
        assertNull(NativeManager.getInstance().loadDynamicModel());

        // Here failed_native_rurl is a JSON object, not a string, with one data entry whose img is
        // a local file path, so the image can load without a network.
        TestEnv.remoteConfig("{\"failed_native_ads_start\":true,\"failed_native_rurl\":{\"data\":[{\"img\":\""
                + png.getPath() + "\",\"rurl\":\"" + PAGE + "\"}]}}");
        NativeDynamicModel model = NativeManager.getInstance().loadDynamicModel();
        assertEquals(png.getPath(), model.getImg());
        assertEquals(PAGE, model.getRurl());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(container);
        // The dynamic ad is shown into the container only from onAdUnavailable; onAdLoaded fails
        // the test because no ad can load here.
        NativeManager.getInstance().show(new NativeManager.NativeCallback() {
            public void onAdUnavailable() { NativeManager.getInstance().showDynamicAd(container, activity); }
            public void onAdLoaded(com.google.android.gms.ads.nativead.NativeAd ad) { fail("no ad loads"); }
        }, false);
        ImageView image = activity.findViewById(R.id.ad_image);
        // The image loads asynchronously, so the check polls, advancing the looper by 20 each
        // round, until a drawable is set or waitFor gives up.
        assertTrue(TestEnv.waitFor(() -> { TestEnv.idleFor(20); return image.getDrawable() != null; }));
        // A click on the image must start an intent whose data is the entry's rurl.
        image.performClick();
        assertEquals(PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
