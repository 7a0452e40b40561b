/*
 * Activity that shows downloaded content in three swipeable pages, all set up in onCreate.
 * setupPager fills a ViewPager2 adapter with GIF, images and wallpaper fragments.
 * TabLayoutMediator then creates one tab per page, and setupTabIcons puts custom views into those
 * tabs and looks up their icon views. A page-change callback marks the selected page's icon and
 * clears the other two. The screen also closes on the up arrow and passes interstitial results on
 * to InterstitialManager.
 */
package com.quararo.gif.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import ads.InterstitialManager;

import com.quararo.gif.DrawableIds;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import gallery.DownloadedGifFragment;
import app.gallery.DownloadedImagesFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DownloadedFragment extends AppCompatActivity {

    private TabLayout tabLayout;
    private ImageView firstTabIcon,secondTabIcon,thirdTabIcon;

    // Adapter class to hold fragments and titles
    public static class TabPagerAdapter extends androidx.viewpager2.adapter.FragmentStateAdapter {
        /**
         * Pages in the order they were added: pager position n is fragments.get(n), so GIF is 0,
         * images 1 and wallpaper 2.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        // Constructor
        public TabPagerAdapter(@NonNull FragmentActivity fm) {
            super(fm);
        }

        // Add fragments and titles to the adapter
        private void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the instance built in setupPager rather than a new one; a position outside
            // 0..size-1 throws IndexOutOfBoundsException.
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }

    // Set tab title using its position
    private static void setTabTitle(TabLayout.Tab tab, int position) {
        // Numbers tabs from one, so position 0 shows "OBJECT 1" and position 2 shows "OBJECT 3".
        tab.setText("OBJECT " + (position + 1));
    }

    private void setupTabIcons() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because its pieces are placed into the tabs below rather than
        // into the activity layout.
        @SuppressLint("InflateParams") View customTabView = inflater.inflate(LayoutIds.customTab, null, false);

        RelativeLayout layGif = customTabView.findViewById(IdRes.layGif);
        RelativeLayout layImage = customTabView.findViewById(IdRes.layImages);
        RelativeLayout layWallpaper = customTabView.findViewById(IdRes.layWallpaper);

        // Tabs exist only after the mediator has attached, which is why onCreate calls this
        // afterwards; with fewer than three tabs getTabAt returns null and requireNonNull throws.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(layGif);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setCustomView(layImage);
        Objects.requireNonNull(tabLayout.getTabAt(2)).setCustomView(layWallpaper);

        // These lookups search the activity's window, so they find the icons only because the
        // custom views were placed into tabs just above; run any earlier, they would return null.
        firstTabIcon = findViewById(IdRes.gifTabIcon);
        secondTabIcon = findViewById(IdRes.imagesTabIcon);
        thirdTabIcon = findViewById(IdRes.wallpaperTabIcon);


    }

    // Setup the ViewPager with adapter
    private void setupPager(ViewPager2 viewPager) {
        // The order of adding fixes each page's position, which the page callback in onCreate
        // relies on.
        TabPagerAdapter adapter = new TabPagerAdapter(this);
        adapter.addFragment(new DownloadedGifFragment(), "GIF");
        adapter.addFragment(new DownloadedImagesFragment(), "IMAGES");
        adapter.addFragment(new ui.wallpaper.DownloadedFragment(), "WALLPAPER");
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityDownloaded);
        Toolbar toolbar = findViewById(IdRes.downloadedToolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only after setSupportActionBar; the up arrow enabled
        // here is handled in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Downloaded");
        // -1 is the ARGB int 0xFFFFFFFF, opaque white.
        toolbar.setTitleTextColor(-1);

        ViewPager2 viewPager = findViewById(IdRes.downloadedPager);
        tabLayout = findViewById(IdRes.downloadedTabs);

        // The adapter must be set before the mediator attaches, since attach throws on a
        // ViewPager2 that has no adapter.
        setupPager(viewPager);

        // Set up the TabLayout with the ViewPager
        new TabLayoutMediator(tabLayout, viewPager, DownloadedFragment::setTabTitle).attach();
        // With three pages, a limit of 2 keeps every page alive from any position: from page 0,
        // pages 1 and 2 are both within two.
        viewPager.setOffscreenPageLimit(2);

        setupTabIcons();

        // Only positions 0 to 2 are handled. Each one sets its own icon to tabSelected and the
        // other two to tabUnselected, and any other position leaves the icons unchanged.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Update tab icons based on selected position
                if (position == 0) {
                    // First tab selected (GIF)
                    thirdTabIcon.setImageResource(DrawableIds.tabUnselected);
                    firstTabIcon.setImageResource(DrawableIds.tabSelected);
                    secondTabIcon.setImageResource(DrawableIds.tabUnselected);
                } else if (position == 1) {
                    // Second tab selected (IMAGES)
                    thirdTabIcon.setImageResource(DrawableIds.tabUnselected);
                    firstTabIcon.setImageResource(DrawableIds.tabUnselected);
                    secondTabIcon.setImageResource(DrawableIds.tabSelected);
                } else if (position == 2) {
                    // Third tab selected (WALLPAPER)
                    secondTabIcon.setImageResource(DrawableIds.tabUnselected);
                    firstTabIcon.setImageResource(DrawableIds.tabUnselected);
                    thirdTabIcon.setImageResource(DrawableIds.tabSelected);
                }
                super.onPageSelected(position);
            }

        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen instead of navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The interstitial's fallback page is started from this activity, so its result (request
        // code 2024) arrives here and not in the tabs; it is passed on as in MainActivity.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
