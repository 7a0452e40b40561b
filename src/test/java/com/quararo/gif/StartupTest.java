package com.quararo.gif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.material.tabs.TabLayout;
import com.quararo.gif.fragment.DownloadedFragment;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 11: start-up from the splash, forced update, home screen, app-open ad on return. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * These are static switches on GifQuararoApp and outlive each test, so every test starts from
     * the same values.
     */
    @Before
    public void setUp() {
        TestEnv.mediaStore();
        GifQuararoApp.storagePermissionGranted = false;
        GifQuararoApp.showOpenAd = true;
        GifQuararoApp.openAdAllowed = true;
    }

    @After
    public void tearDown() {
        TestEnv.clearData();
    }

    /** Consent, ads init, version check, the 3 s network poll and the failing app-open ad end on MainActivity. */
    @Test
    public void splashEndsOnMain() {
        SplashActivity splash = TestEnv.start(SplashActivity.class, null);
        // 3500 ms is past the 3 s network poll.
        TestEnv.idleFor(3500);
        assertStarted(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** Offline: a toast every 3 s and no MainActivity; once the network is back, start-up moves on. */
    @Test
    public void offlineSplashRetriesUntilOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = TestEnv.start(SplashActivity.class, null);
        // 3100 ms is just past the first poll: one toast so far.
        TestEnv.idleFor(3100);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The second poll, at about 6 s, gives the second toast.
        TestEnv.idleFor(3000);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        TestEnv.idleFor(3000);
        assertStarted(splash, MainActivity.class);
        // No further toast once online.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /**
     * Backgrounded during the network poll, start-up goes on at the next resume, once: the splash
     * interstitial's fallback page opens, and its return opens MainActivity once.
     */
    @Test
    public void stepDeferredWhilePausedRunsOnce() throws Exception {
        String page = "https://example.com/fallback";
        TestEnv.remoteConfig("{\"StartSplash\":true,\"Ads_dialog_Interstitial\":true,\"failed_in_re_ads_rurl\":\"" + page + "\"}");
        TestEnv.browserFor(page);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Paused before the poll fires, so the next step comes due while paused.
        controller.pause();
        TestEnv.idleFor(3500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.resume();
        TestEnv.idle();
        IntentForResult opened = shadowOf(splash).getNextStartedActivityForResult();
        // The splash's fallback page uses request code 2024.
        assertEquals(2024, opened.requestCode);
        // Robolectric also records startActivityForResult in the plain queue. This drops that
        // entry so only later launches are seen.
        shadowOf(splash).getNextStartedActivity();
        controller.pause();
        // The result arrives while paused. Start-up must wait for the resume to go on.
        shadowOf(splash).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        TestEnv.idle();
        assertStarted(splash, MainActivity.class);
        // MainActivity is started only once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** ForceFullyUpdate with an App_Version the versionName "1.0" does not end in: update dialog, store page, cancel closes. */
    @Test
    public void forcedUpdateDialog() throws Exception {
        // The store page id comes from com_quararo_gif_packagename.
        TestEnv.remoteConfig("{\"ForceFullyUpdate\":true,\"App_Version\":\"2.0\","
                + "\"com_quararo_gif_packagename\":\"com.example.newgif\"}");
        SplashActivity splash = TestEnv.start(SplashActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idle();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.newgif", store.getDataString());
        // 6500 ms covers two poll periods. Nothing may start while the update dialog is pending.
        TestEnv.idleFor(6500);
        assertNull("start-up waits on the update", shadowOf(splash).getNextStartedActivity());

        SplashActivity again = TestEnv.start(SplashActivity.class, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.idle();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** The version check is by suffix: "0" and "1.0" both match versionName "1.0", so no dialog and start-up goes on. */
    @Test
    public void versionSuffixMatchProceeds() throws Exception {
        // "0" is a suffix of "1.0", so it counts as a match just like the full version.
        for (String version : new String[] {"0", "1.0"}) {
            TestEnv.remoteConfig("{\"ForceFullyUpdate\":true,\"App_Version\":\"" + version + "\"}");
            // Cleared so getLatestDialog only sees dialogs from this round.
            ShadowDialog.reset();
            SplashActivity splash = TestEnv.start(SplashActivity.class, null);
            TestEnv.idleFor(3500);
            assertNull(version, ShadowDialog.getLatestDialog());
            assertStarted(splash, MainActivity.class);
        }
    }

    /**
     * Home: four tabs, the Downloaded action opens DownloadedFragment, the storage flag is set (not
     * needed on SDK 35), POST_NOTIFICATIONS is asked for until it is granted.
     */
    @Test
    public void mainShowsTabsAndDownloaded() {
        MainActivity main = TestEnv.start(MainActivity.class, null);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        String[] titles = {"GIF", "Images", "Wallpaper", "Stickers"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], String.valueOf(tabs.getTabAt(i).getText()));
        }
        main.findViewById(R.id.main_downloaded_button).performClick();
        assertStarted(main, DownloadedFragment.class);
        // Set even though SDK 35 does not need the storage permission.
        assertTrue(GifQuararoApp.storagePermissionGranted);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once granted, nothing is asked for.
        assertNull(shadowOf(TestEnv.start(MainActivity.class, null)).getLastRequestedPermission());
    }

    /**
     * Back in the foreground (the process lifecycle's ON_START), the app asks for an app-open ad
     * when none is loaded, shows a loaded one, and showOpenAd false skips exactly one showing. The
     * stand-in never fills, so a loaded ad is put into the manager by the test.
     */
    @Test
    public void foregroundAsksForAppOpenAd() throws Exception {
        // The private field names must match GifQuararoApp and its manager exactly, or
        // getDeclaredField throws.
        Object manager = field(RuntimeEnvironment.getApplication(), "appOpenAdManager");
        TestEnv.idle();
        assertEquals(false, field(manager, "isLoading"));
        foreground();
        assertEquals("a load was asked for", true, field(manager, "isLoading"));
        TestEnv.idle();

        CountingAd ad = new CountingAd();
        setField(manager, "loadedAd", ad);
        // loadTime is set to now so the ad counts as just loaded.
        setField(manager, "loadTime", System.currentTimeMillis());
        // false skips one showing and is then set back to true.
        GifQuararoApp.showOpenAd = false;
        foreground();
        assertEquals("skipped once", 0, ad.shows);
        assertTrue(GifQuararoApp.showOpenAd);
        foreground();
        assertEquals("shown on the next return", 1, ad.shows);
    }

    private static void foreground() {
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_STOP first: an ON_START while already started is not a new transition and would not
        // reach observers.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    private static void assertStarted(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** A loaded app-open ad that counts its showings and is dismissed at once. */
    static class CountingAd extends AppOpenAd {
        int shows;
        FullScreenContentCallback callback;

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            // show() relies on this, so the manager must set the callback before showing.
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shows++;
            // Dismissed at once, so the manager's dismiss handling runs before the next
            // foreground.
            callback.onAdDismissedFullScreenContent();
        }
    }
}
