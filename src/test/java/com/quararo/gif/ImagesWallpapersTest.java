/*
 * Drives the images and wallpaper tabs end to end. TestEnv seeds a JSON database, remote config
 * and MediaStore, then each test starts MainActivity, switches its pager to a tab and waits for
 * the category grid. It then taps through the list and viewer screens and checks what reaches
 * MediaStore, WallpaperManager or the started intents. The helpers share no state beyond TestEnv
 * and the application's content resolver. saved() reads back the single saved image, so reset()
 * must clear data after each test or the next test would find a row already there.
 */
package com.quararo.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;
import com.quararo.gif.images.ImageViewFragment;
import com.quararo.gif.images.SubCategoryImageActivity;
import com.quararo.gif.images.SubCategoryImageFragment;
import com.quararo.gif.utils.WallpaperCategoryModel;
import com.quararo.gif.wallpaper.SubCategoryWallpaperFragment;
import com.quararo.gif.wallpaper.WallpaperImageViewFragment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 6 (images) and 7 (wallpapers), from the home tab to the saved file. */
@RunWith(RobolectricTestRunner.class)
public class ImagesWallpapersTest {

    /**
     * Remote config, stored data and the static showOpenAd flag outlive a test, so they go back to
     * their starting values here.
     */
    @After
    public void reset() throws Exception {
        TestEnv.remoteConfig("{}");
        TestEnv.clearData();
        GifQuararoApp.showOpenAd = true;
    }

    @Test
    public void imagesTabOpensListThenViewerWhichSavesIntoImagesFolder() throws Exception {
        // MediaStore must be set up before any download, or saved() would have nothing to query.
        TestEnv.mediaStore();
        File png = png("cat.png", Color.BLUE);
        // Category maps display names to thumbnails; the Cats node holds two items with ids 7 and
        // 8, both using the same file. Dogs@ needs no node because its tap is only checked through
        // the intent it starts.
        TestEnv.database("{\"Images\":{\"Category\":{\"Cats\":\"" + png + "\",\"Dogs@\":\"" + png + "\"},"
                + "\"Cats\":{\"a\":{\"id\":\"7\",\"url\":\"" + png + "\"},\"b\":{\"id\":\"8\",\"url\":\"" + png + "\"}}}}");
        MainActivity main = TestEnv.start(MainActivity.class, null);
        // Tab 1 is the images tab; the grid is awaited until both categories are bound.
        RecyclerView grid = grid(tab(main, 1, app.gallery.CategoryFragment.class).requireView(), 2);

        // A '@' category opens the premium list screen; the name is shown without the '@'.
        tap(grid, indexOfTitle(grid, "Dogs"));
        // getNextStartedActivity removes this intent from the queue, so the Cats tap below sees
        // its own intent first.
        Intent premium = shadowOf(main).getNextStartedActivity();
        assertEquals(SubCategoryImageActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("Dogs@", premium.getStringExtra("category"));

        tap(grid, indexOfTitle(grid, "Cats"));
        // peek leaves the intent queued so TestEnv.startNext can start that screen.
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals(SubCategoryImageFragment.class.getName(), open.getComponent().getClassName());
        Activity list = TestEnv.startNext(main);
        // Tapping position 0 opens the viewer on the item with id 7.
        tap(grid(list.getWindow().getDecorView(), 2), 0);
        ImageViewFragment viewer = (ImageViewFragment) TestEnv.startNext(list);

        // A swipe before the download ends still saves it under the page it started on.
        View download = viewer.findViewById(IdRes.downloadButton);
        download.performClick();
        ViewPager pager = viewer.findViewById(IdRes.viewPager);
        // Switching to page 1 (id 8) while the download runs; the saved name must still use id 7.
        pager.setCurrentItem(1);
        assertTrue(TestEnv.waitFor(() -> saved() != null));
        String[] saved = saved();
        // The name is the id, then the category, then .png, under Pictures/GifQuararo/Images/: id
        // 7 and Cats give 7Cats.png.
        assertEquals("Pictures/GifQuararo/Images/7Cats.png", saved[0]);
        // Identical bytes show the file was copied as is, not re-encoded.
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(saved[1]).toPath()));
        pager.setCurrentItem(0);
        // Back on page 0, the button tag tracks that page's item, now downloaded.
        assertEquals("downloaded", download.getTag());

        // Tapping it again opens the saved image through a readable content uri.
        TestEnv.storageRoot();
        // Older intents are cleared so the next one read is the view intent from this tap.
        shadowOf(viewer).clearNextStartedActivities();
        download.performClick();
        Intent view = shadowOf(viewer).getNextStartedActivity();
        // Without the read grant, the receiving app could not open the content uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(png.toPath()), viewer.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test
    public void imagesTabShowsRetryWhenTheDatabaseReadFails() throws Exception {
        // A path that does not exist makes the category read fail.
        System.setProperty("firebase.database", "/no/such/database.json");
        MainActivity main = TestEnv.start(MainActivity.class, null);
        View tab = tab(main, 1, app.gallery.CategoryFragment.class).requireView();
        // Idling lets the failure callback run before the layouts are checked.
        TestEnv.idle();
        assertEquals(View.VISIBLE, tab.findViewById(IdRes.error_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(IdRes.progress_bar).getVisibility());
        assertEquals(main.getString(ErrorStrings.somethingWentWrong),
                ((TextView) tab.findViewById(IdRes.message_text)).getText().toString());
    }

    @Test
    public void wallpaperCategoriesInOrderThenLockedItemUnlocksOnlyAfterFallbackPage() throws Exception {
        File png = png("w.png", Color.GREEN);
        // Orders 2, 1 and 3 go to Cars@, Nature and Art, so sorting by order gives Nature, Cars,
        // Art.
        String cat = ",\"url\":\"" + png + "\",\"order\":";
        // isads 1 marks both nature items as locked.
        String locked = ",\"url\":\"" + png + "\",\"turl\":\"" + png + "\",\"isads\":1}";
        TestEnv.database("{\"Wallpaper\":{\"Category\":{"
                + "\"x\":{\"name\":\"Cars@\",\"cat_name\":\"cars\"" + cat + "2},"
                + "\"y\":{\"name\":\"Nature\",\"cat_name\":\"nature\"" + cat + "1},"
                + "\"z\":{\"name\":\"Art\",\"cat_name\":\"art\"" + cat + "3}},"
                + "\"nature\":{\"w1\":{\"id\":\"11\"" + locked + ","
                + "\"w2\":{\"id\":\"12\"" + locked + "}}}");
        MainActivity main = TestEnv.start(MainActivity.class, null);
        // Tab 2 is the wallpaper tab, awaited until all three categories are bound.
        RecyclerView grid = grid(tab(main, 2, ui.wallpaper.CategoryFragment.class).requireView(), 3);
        for (int i = 0; i < 3; i++) {
            // The titles follow the order field, not the key order, and Cars@ is shown without its
            // '@'.
            assertEquals(new String[]{"Nature", "Cars", "Art"}[i], title(grid, i));
        }
        tap(grid, 0);
        Activity list = TestEnv.startNext(main);
        assertEquals(SubCategoryWallpaperFragment.class, list.getClass());
        // The list receives cat_name, not the display name.
        assertEquals("nature", list.getIntent().getStringExtra("category"));
        tap(grid(list.getWindow().getDecorView(), 2), 0);
        Intent open = shadowOf(list).peekNextStartedActivity();
        assertEquals("nature", open.getStringExtra("cat_value"));
        WallpaperImageViewFragment viewer = (WallpaperImageViewFragment) TestEnv.startNext(list);
        View lock = viewer.findViewById(IdRes.lockedLayout);
        assertEquals(View.VISIBLE, lock.getVisibility());

        // No fill and no fallback page ("no", the default): still locked, nothing opened.
        shadowOf(viewer).clearNextStartedActivities();
        // With the default config there is no ad fill and no fallback page, so nothing opens.
        watchAd(viewer);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(null, shadowOf(viewer).getNextStartedActivityForResult());

        String page = "http://127.0.0.1:9/reward";
        // Once remote config names a fallback page and a browser can handle it, the same tap opens
        // that page for a result.
        TestEnv.remoteConfig("{\"failed_in_re_ads_rurl\":\"" + page + "\"}");
        TestEnv.browserFor(page);
        watchAd(viewer);
        assertEquals(View.VISIBLE, lock.getVisibility());
        ShadowActivity.IntentForResult fallback = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(2025, fallback.requestCode);
        assertEquals(page, fallback.intent.getDataString());
        // A cancelled result still unlocks: the return from the fallback page is enough.
        shadowOf(viewer).receiveResult(fallback.intent, Activity.RESULT_CANCELED, null);
        TestEnv.idle();
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(IdRes.unlockedLayout).getVisibility());

        // The unlock is kept per category and id.
        assertEquals(View.GONE, lockedIn(TestEnv.start(WallpaperImageViewFragment.class, new Intent(open))));
        assertEquals(View.VISIBLE, lockedIn(TestEnv.start(WallpaperImageViewFragment.class,
                new Intent(open).putExtra("cat_value", "art"))));
        assertEquals(View.VISIBLE, lockedIn(TestEnv.start(WallpaperImageViewFragment.class,
                new Intent(open).putExtra("position", 1))));
    }

    @Test
    public void settingHomeWallpaperReachesWallpaperManagerAndSavesIntoWallpaperFolder() throws Exception {
        TestEnv.mediaStore();
        File png = png("home.png", Color.MAGENTA);
        WallpaperCategoryModel item = new WallpaperCategoryModel();
        item.setId("12");
        item.setUrl(png.getPath());
        // isads 0 leaves both items unlocked, so the apply buttons are reachable.
        item.setIsads(0L);
        WallpaperCategoryModel other = new WallpaperCategoryModel();
        other.setId("13");
        other.setUrl(png("other.png", Color.CYAN).getPath());
        other.setIsads(0L);
        ArrayList<WallpaperCategoryModel> data = new ArrayList<>();
        data.add(item);
        data.add(other);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperImageViewFragment.class)
                .putExtra("title", "Nature").putExtra("cat_value", "nature").putExtra("Data", data).putExtra("position", 0);
        WallpaperImageViewFragment viewer = TestEnv.start(WallpaperImageViewFragment.class, intent);

        // A swipe before the wallpaper is set still sets and saves the page it was asked on.
        viewer.findViewById(IdRes.applyWallpaper).performClick();
        // applyHome follows applyWallpaper, which presumably shows the target choice; then the
        // page moves to item 13 before the work ends.
        viewer.findViewById(IdRes.applyHome).performClick();
        ((ViewPager) viewer.findViewById(IdRes.viewPager)).setCurrentItem(1);
        assertTrue(TestEnv.waitFor(() -> saved() != null));
        // Robolectric's WallpaperManager shadow keeps the bitmap set for FLAG_SYSTEM. Magenta
        // proves item 12's image was used, not the cyan one.
        Bitmap set = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertNotNull(set);
        assertEquals(Color.MAGENTA, set.getPixel(0, 0));
        // The title Nature is used as the category part: id 12 gives 12Nature.png.
        assertEquals("Pictures/GifQuararo/Wallpaper/12Nature.png", saved()[0]);
    }

    @Test
    public void cancelledWallpaperCategoryQueryShowsRetryLayoutAndStopsProgress() throws Exception {
        // A database file that cannot be read makes the stand-in cancel the query.
        System.setProperty("firebase.database", new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.json").getPath());
        MainActivity main = TestEnv.start(MainActivity.class, null);
        View root = tab(main, 2, ui.wallpaper.CategoryFragment.class).requireView();
        TestEnv.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.progress_bar).getVisibility());
    }

    /**
     * Source images go under cache/src, apart from any files the app writes.
     */
    private static File png(String name, int color) throws Exception {
        return TestEnv.png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "src/" + name), color);
    }

    /**
     * setCurrentItem without smooth scroll switches at once; idling lets the page's fragment
     * attach before the search. An AssertionError follows if no fragment of that type exists.
     */
    private static Fragment tab(MainActivity main, int position, Class<? extends Fragment> type) {
        ((ViewPager2) main.findViewById(R.id.main_pager)).setCurrentItem(position, false);
        TestEnv.idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getName());
    }

    /** The grid under root once it shows its items. */
    private static RecyclerView grid(View root, int count) throws Exception {
        // Category tabs use recycler_view and list screens use sub_category_grid, so whichever id
        // exists is used.
        RecyclerView rv = root.findViewById(R.id.recycler_view) != null
                ? root.findViewById(R.id.recycler_view) : root.findViewById(R.id.sub_category_grid);
        // The wait ends only when exactly count items exist and the last one is bound, so tap and
        // title find a holder at every position. waitFor's false on timeout fails the test.
        assertTrue(TestEnv.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count
                && rv.findViewHolderForAdapterPosition(count - 1) != null));
        return rv;
    }

    private static String title(RecyclerView rv, int position) {
        // The holder must already be bound; an unbound position throws NullPointerException.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(IdRes.titleView)).getText().toString();
    }

    /**
     * A linear scan by shown title, since adapter order depends on the data.
     */
    private static int indexOfTitle(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (title(rv, i).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no " + title);
    }

    private static void tap(RecyclerView rv, int position) {
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling after the click lets the resulting intent be queued before it is read.
        TestEnv.idle();
    }

    private static void watchAd(Activity viewer) {
        // The locked layout is tapped first, then the watch-video button, as a user would do.
        viewer.findViewById(IdRes.lockedLayout).performClick();
        viewer.findViewById(IdRes.watchVideo).performClick();
        TestEnv.idle();
    }

    /**
     * VISIBLE means still locked; GONE means unlocked.
     */
    private static int lockedIn(Activity viewer) {
        return viewer.findViewById(IdRes.lockedLayout).getVisibility();
    }

    /** The one image saved through MediaStore: {relative path + name, file}, or null while none. */
    private static String[] saved() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Each test saves one image, so a second row would mean a second save.
            assertTrue(c.getCount() <= 1);
            if (!c.moveToFirst()) {
                return null;
            }
            // RELATIVE_PATH and DISPLAY_NAME are joined, e.g. Pictures/GifQuararo/Images/ plus
            // 7Cats.png; DATA gives the file path for comparing bytes.
            return new String[]{c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    + c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)),
                    c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))};
        }
    }
}
