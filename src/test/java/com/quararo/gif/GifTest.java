/*
 * Exercises the GIF side: the home screen's category grid, its one-day cache and offline retry,
 * and the viewer that saves, opens and shares a GIF. Each test fills the database through TestEnv,
 * starts screens and reads what they show, then reset clears stored data and the permission flag.
 * grid() is the shared entry: it starts MainActivity and waits until the category list shows rows.
 * titles and tap read and click those rows by their place on screen.
 */
package com.quararo.gif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;
import com.quararo.gif.fragment.GifViewFragment;
import com.quararo.gif.fragment.SubCategoryActivity;
import com.quararo.gif.fragment.SubCategoryFragment;
import gallery.CategoryListFragment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GifTest {
    /** A 1x1 GIF89a. */
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};

    @After
    public void reset() {
        // Needed because a cached category list is shown for a day whatever the database holds, as
        // the cache test shows.
        TestEnv.clearData();
        GifQuararoApp.storagePermissionGranted = false;
    }

    /** The GIF category grid of a started home screen (its first tab). */
    private static RecyclerView grid() throws Exception {
        MainActivity home = TestEnv.start(MainActivity.class, null);
        // A one-element array lets the lambda store its result, since a captured local must be
        // effectively final.
        RecyclerView[] grid = new RecyclerView[1];
        TestEnv.waitFor(() -> {
            for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
                // Searched on every poll because the list fragment and its view may not exist yet;
                // the last match found wins.
                if (f instanceof CategoryListFragment && f.getView() != null) {
                    grid[0] = f.getView().findViewById(IdRes.recycler_view);
                }
            }
            // grid() returns what was found even if waitFor gives up, possibly null, which titles
            // turns into an empty list.
            return grid[0] != null && grid[0].getChildCount() > 0;
        });
        return grid[0];
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // A null grid gives an empty list, so a failed start shows as an assertEquals mismatch
        // rather than a NullPointerException.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            // Reads only rows attached to the grid, in screen order, which is enough for the short
            // lists used here.
            titles.add(((TextView) grid.getChildAt(i).findViewById(IdRes.title_text)).getText().toString());
        }
        return titles;
    }

    private static Intent tap(RecyclerView grid, int position) {
        grid.getChildAt(position).performClick();
        TestEnv.idle();
        // Casts the grid's context to Activity to read the intent it started.
        return shadowOf((Activity) grid.getContext()).getNextStartedActivity();
    }

    @Test
    public void categoryGridShowsBadgeAndOpensTheListAfterTheInterstitial() throws Exception {
        // The '@' in Cats@ marks it premium: it is shown as Cats with the badge visible, while
        // Dogs shows the badge invisible.
        TestEnv.database("{\"Category\":{\"Cats@\":\"/none.png\",\"Dogs\":\"/none.png\"}}");
        RecyclerView grid = grid();
        assertEquals(List.of("Cats", "Dogs"), titles(grid));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(IdRes.check_icon).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(IdRes.check_icon).getVisibility());

        // Premium taps open SubCategoryActivity and plain ones SubCategoryFragment, each with the
        // raw category name.
        Intent premium = tap(grid, 0);
        assertEquals(SubCategoryActivity.class.getName(), premium.getComponent().getClassName());
        // The extra keeps the '@'; only the shown title drops it.
        assertEquals("Cats@", premium.getStringExtra("category"));
        Intent plain = tap(grid, 1);
        assertEquals(SubCategoryFragment.class.getName(), plain.getComponent().getClassName());
        assertEquals("Dogs", plain.getStringExtra("category"));
    }

    @Test
    public void categoriesAreCachedForADayAndOfflineShowsRetry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestEnv.database("{\"Category\":{\"Cats\":\"/none.png\"}}");
        assertEquals(List.of("Cats"), titles(grid()));
        // Loading the list stores today's date under HOMEPAGEDATE in getCurrentDate's format,
        // which the one-day check reads.
        assertEquals(MediaUtils.getCurrentDate(), PreferenceStore.getString(context, "HOMEPAGEDATE"));
        assertFalse(MediaUtils.isOlderThanOneDay(context, "HOMEPAGEDATE"));

        // Within the day the cached list is shown, whatever the database holds now.
        TestEnv.database("{\"Category\":{\"Dogs\":\"/none.png\"}}");
        assertEquals(List.of("Cats"), titles(grid()));

        // An older date reloads; offline that shows the error with a retry button.
        PreferenceStore.putString(context, "HOMEPAGEDATE", "01 01 2000");
        // A date long past counts as older than a day, so the next start must reload.
        assertTrue(MediaUtils.isOlderThanOneDay(context, "HOMEPAGEDATE"));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored before the retry.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network info the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity home = TestEnv.start(MainActivity.class, null);
        TestEnv.idle();
        View error = home.findViewById(IdRes.error_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(context.getString(ErrorStrings.connection_error),
                ((TextView) home.findViewById(IdRes.error_text)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back and the date still old, the retry loads the database as it is now,
        // so only Dogs shows and the error hides.
        home.findViewById(IdRes.retry_button).performClick();
        RecyclerView grid = home.findViewById(IdRes.recycler_view);
        assertTrue(TestEnv.waitFor(() -> titles(grid).equals(List.of("Dogs"))));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void gifListOpensViewerThatSavesSharesAndKnowsTheSavedFile() throws Exception {
        TestEnv.mediaStore();
        TestEnv.storageRoot();
        GifQuararoApp.storagePermissionGranted = true;
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "src/a.gif");
        gif.getParentFile().mkdirs();
        Files.write(gif.toPath(), GIF);
        // Item b's url is the GIF file written above; its id 7 and the shown title Cats give the
        // saved name 7Cats.gif.
        TestEnv.database("{\"Cats@\":{\"a\":{\"id\":\"6\",\"url\":\"/none.gif\"},"
                + "\"b\":{\"id\":\"7\",\"url\":\"" + gif.getPath() + "\"}}}");
        SubCategoryFragment list = TestEnv.start(SubCategoryFragment.class,
                new Intent().putExtra("category", "Cats@"));
        RecyclerView items = list.findViewById(R.id.sub_category_grid);
        assertTrue(TestEnv.waitFor(() -> items.getChildCount() == 2));
        // Child 1 is item b, so the viewer gets position 1 and the whole two-item list as Data.
        items.getChildAt(1).performClick();
        GifViewFragment viewer = (GifViewFragment) TestEnv.startNext(list);
        Intent opened = viewer.getIntent();
        assertEquals("Cats", opened.getStringExtra("title"));
        assertEquals(1, opened.getIntExtra("position", -1));
        assertEquals(2, ((ArrayList<?>) opened.getSerializableExtra("Data")).size());
        ImageView download = viewer.findViewById(IdRes.downloadButton);
        // "Remain" is the tag of a not yet saved item and "downloaded" that of a saved one.
        assertEquals("Remain", download.getTag());

        // A swipe before the download ends still saves it under the page it started on.
        download.performClick();
        ViewPager pager = viewer.findViewById(IdRes.gifPager);
        // The swipe to item a happens while the save runs; the file must still be named after item
        // 7, and item 6 must get none.
        pager.setCurrentItem(0);
        File saved = new File(MediaUtils.getAppDir(), "7Cats.gif");
        assertTrue(TestEnv.waitFor(saved::exists));
        assertFalse(new File(MediaUtils.getAppDir(), "6Cats.gif").exists());
        pager.setCurrentItem(1);
        // Back on item b the button shows it saved.
        assertEquals("downloaded", download.getTag());
        assertArrayEquals(GIF, Files.readAllBytes(saved.toPath()));
        // The button's image must come from the downloaded icon resource.
        assertEquals(DrawableIds.downloadedIcon, shadowOf(download.getDrawable()).getCreatedFromResId());

        // Tapping it again opens the saved GIF through a readable content uri.
        download.performClick();
        // A second tap on a saved item views the file instead of saving it again.
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows the granted uri serves the saved bytes.
        assertArrayEquals(GIF, viewer.getContentResolver().openInputStream(view.getData()).readAllBytes());

        viewer.findViewById(IdRes.shareButton).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must also resolve to the saved bytes.
        assertArrayEquals(GIF, viewer.getContentResolver().openInputStream(stream).readAllBytes());

        // A new viewer on the saved item finds the file under the same name; the other page does not.
        GifViewFragment again = TestEnv.start(GifViewFragment.class, opened);
        ImageView button = again.findViewById(IdRes.downloadButton);
        // The new viewer derives the tag from the file under its name, not from the first viewer's
        // state.
        assertEquals("downloaded", button.getTag());
        ((ViewPager) again.findViewById(IdRes.gifPager)).setCurrentItem(0);
        assertEquals("Remain", button.getTag());
    }
}
