/*
 * Checks the Downloaded screen and the push service. Files are saved through MediaUtils into the
 * test media store; the screen's three tabs must then list their ids newest first, and a tap in a
 * grid must open that tab's viewer at the tapped position. Another test goes through the
 * interstitial fallback page before the viewer opens, and the last checks topic subscription
 * against the notification preference and the notification a message posts. reset restores the
 * static permission flag and the remote config after each test.
 */
package com.quararo.gif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;
import app.torvinia.UriHolder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.quararo.gif.fragment.DownloadedFragment;
import com.quararo.gif.images.RelatedDownloadedImages;
import com.quararo.gif.utils.MyFirebaseMessagingService;
import com.quararo.gif.wallpaper.DownloadWallpaperViewFragment;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 9 (Downloaded screen and its viewers) and 10 (push). */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPushTest {
    /**
     * Written into a.gif before it is saved; the tests check the saved item's id and its viewer,
     * not the bytes.
     */
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///ywAAAAAAQABAAACAUwAOw==");

    @After
    public void reset() throws Exception {
        // storagePermissionGranted is static, so without this later tests would run as if
        // permission were granted.
        GifQuararoApp.storagePermissionGranted = false;
        TestEnv.remoteConfig("{}");
    }

    @Test
    public void savedGifImageAndWallpapersAreListedAndOpenAtTappedPosition() throws Exception {
        TestEnv.mediaStore();
        GifQuararoApp.storagePermissionGranted = true;
        Activity saver = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File gif = new File(dir, "a.gif");
        Files.write(gif.toPath(), GIF);
        // Each save returns a content uri whose last segment is the row id; these ids are compared
        // with what the tabs list.
        long gifId = ContentUris.parseId(MediaUtils.saveFileToAppDir(saver, gif, "a", "gif"));
        long imageId = ContentUris.parseId(MediaUtils.saveFileToImagesDir(saver, TestEnv.png(new File(dir, "i.png"), Color.BLUE), "i", "png"));
        long wall1 = ContentUris.parseId(MediaUtils.saveFileToWallpaperDir(saver, TestEnv.png(new File(dir, "w1.png"), Color.GREEN), "w1", "png"));
        long wall2 = ContentUris.parseId(MediaUtils.saveFileToWallpaperDir(saver, TestEnv.png(new File(dir, "w2.png"), Color.RED), "w2", "png"));

        DownloadedFragment downloaded = TestEnv.start(DownloadedFragment.class, null);
        List<Fragment> tabs = downloaded.getSupportFragmentManager().getFragments();
        // The tabs are used in the order GIFs, images, wallpapers by the taps below.
        assertEquals(3, tabs.size());
        // Each tab lists what was saved into its folder, newest first.
        assertEquals(Collections.singletonList(gifId), ids(gallery.DownloadedGifFragment.downloadedGifs));
        assertEquals(Collections.singletonList(imageId), ids(app.gallery.DownloadedImagesFragment.downloadedImages));
        // w2 was saved after w1, so newest first puts it ahead.
        assertEquals(List.of(wall2, wall1), ids(ui.wallpaper.DownloadedFragment.downloadedImages));

        Activity gifViewer = tap(downloaded, tabs.get(0), 0, RelatedDownloadedGif.class);
        assertEquals(0, pager(gifViewer).getCurrentItem());
        Activity imageViewer = tap(downloaded, tabs.get(1), 0, RelatedDownloadedImages.class);
        assertEquals(0, pager(imageViewer).getCurrentItem());
        // Position 1 is the second wallpaper in the list, w1, and its viewer's pager must open
        // there too.
        Activity wallViewer = tap(downloaded, tabs.get(2), 1, DownloadWallpaperViewFragment.class);
        assertEquals(1, pager(wallViewer).getCurrentItem());
    }

    @Test
    public void tappedItemOpensOnceTheAdsFallbackPageReturns() throws Exception {
        TestEnv.mediaStore();
        GifQuararoApp.storagePermissionGranted = true;
        Activity saver = Robolectric.buildActivity(Activity.class).setup().get();
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.gif");
        Files.write(gif.toPath(), GIF);
        MediaUtils.saveFileToAppDir(saver, gif, "a", "gif");
        String page = "https://example.com/fallback";
        // Interval 0 keeps earlier requests from throttling this one; dialog mode makes a missing
        // fill open the page.
        TestEnv.remoteConfig("{\"Ads_dialog_Interstitial\":true,\"InterstitialAd_interval\":0,\"failed_in_re_ads_rurl\":\"" + page + "\"}");
        TestEnv.browserFor(page);

        // No ad fills: the fallback page opens, and the viewer once it returns.
        DownloadedFragment downloaded = TestEnv.start(DownloadedFragment.class, null);
        RecyclerView grid = find(downloaded.getSupportFragmentManager().getFragments().get(0).requireView(), RecyclerView.class);
        // Laying out the grid creates its view holders; without it
        // findViewHolderForAdapterPosition returns null.
        grid.layout(0, 0, 1000, 2000);
        clickable(grid.findViewHolderForAdapterPosition(0).itemView).performClick();
        TestEnv.idle();
        ShadowActivity.IntentForResult fallback = shadowOf(downloaded).getNextStartedActivityForResult();
        assertEquals(page, fallback.intent.getDataString());
        // Clears the started intents so the check below sees only what follows the page's result.
        shadowOf(downloaded).clearNextStartedActivities();
        // Delivering the page's result to the activity that started it is what lets the flow go on
        // and start the viewer.
        shadowOf(downloaded).receiveResult(fallback.intent, Activity.RESULT_CANCELED, null);
        TestEnv.idle();
        assertEquals(RelatedDownloadedGif.class.getName(), shadowOf(downloaded).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushSubscribesWhileNotificationsOnAndMessageNotifiesToSplash() {
        Context app = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Storing false turns notifications off, so the new token must subscribe to no topic.
        PreferenceStore.putBoolean(app, MediaUtils.notificationKey, false);
        service.onNewToken("t1");
        assertEquals(List.of(), FirebaseMessaging.getInstance().getSubscribedTopics());
        // Back to no stored value: the default is on.
        app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        service.onNewToken("t2");
        // With the default on, the new token subscribes to exactly one topic, newgif.
        assertEquals(List.of("newgif"), FirebaseMessaging.getInstance().getSubscribedTopics());

        Bundle data = new Bundle();
        // Only a notification title is set; the posted notification must show it as its text.
        data.putString("gcm.notification.title", "Fresh GIFs");
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Fresh GIFs", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    private static List<Long> ids(List<?> list) {
        // Each element is cast to UriHolder and its uri parsed to a row id, so any change in list
        // order shows as a different id order.
        return list.stream().map(h -> ContentUris.parseId(((UriHolder) h).getUri())).collect(java.util.stream.Collectors.toList());
    }

    /** Taps the item's thumbnail in the tab's grid and starts the viewer it opens. */
    private static Activity tap(Activity from, Fragment tab, int position, Class<?> viewer) throws Exception {
        RecyclerView grid = find(tab.requireView(), RecyclerView.class);
        // Measured and laid out at a fixed 1000 by 2000 so holders exist; the position must fall
        // inside that area.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        clickable(item).performClick();
        TestEnv.idle();
        // peek leaves the intent queued, so startNext below can still take it.
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertEquals(viewer.getName(), next.getComponent().getClassName());
        return TestEnv.startNext(from);
    }

    /**
     * Depth-first search for the first view with a click listener, the view itself first; null
     * when none has one, and the caller's performClick then throws NullPointerException.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ViewPager pager(Activity activity) {
        return find(activity.getWindow().getDecorView(), ViewPager.class);
    }

    /**
     * Depth-first, first match in child order with the view itself checked first; null when no
     * view of that type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
