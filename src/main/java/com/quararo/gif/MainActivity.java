/*
 * Builds the home screen: a toolbar whose button opens the downloaded screen, a ViewPager2 with
 * one page per entry of TAB_TITLES, and a TabLayout bound to that pager. After the views are set
 * up it works out which runtime permissions are still missing and asks for them in one request.
 * Storage is marked granted up front where it is not needed or already held, or later when the
 * result comes back. Activity results with one request code go on to InterstitialManager.
 */
package com.quararo.gif;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.quararo.gif.fragment.DownloadedFragment;
import com.quararo.gif.stickers.StickerListFragment;

import java.util.ArrayList;
import java.util.List;

import ads.InterstitialManager;

/**
 * The home screen, where start-up ends: the GIF, Images, Wallpaper and Stickers category screens
 * as tabs, a "Downloaded" button in the toolbar, and the permissions. Saving to shared storage
 * needs WRITE_EXTERNAL_STORAGE only below Android 10; once it is granted or not needed,
 * GifQuararoApp.storagePermissionGranted is set. From Android 13 push notifications need POST_NOTIFICATIONS;
 * both are asked for in one request.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code tying onRequestPermissionsResult to the request made in
     * requestNeededPermissions; results with any other code are ignored.
     */
    private static final int PERMISSION_REQUEST = 1001;

    /**
     * The tab count and the order of createFragment both follow this array: index 0 is GIF, 1
     * Images, 2 Wallpaper, 3 Stickers.
     */
    private static final int[] TAB_TITLES = {R.string.main_tab_gif, R.string.main_tab_images,
            R.string.main_tab_wallpaper, R.string.main_tab_stickers};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.main_downloaded_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The downloaded screen is started as an Activity with an explicit Intent.
                startActivity(new Intent(MainActivity.this, DownloadedFragment.class));
            }
        });

        ViewPager2 pager = findViewById(R.id.main_pager);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Each position gets a new fragment from its factory; the pager adapter decides
                // when pages are created or recreated.
                switch (position) {
                    case 0:
                        return gallery.CategoryListFragment.newInstance();
                    case 1:
                        return app.gallery.CategoryFragment.newInstance();
                    case 2:
                        return ui.wallpaper.CategoryFragment.newInstance();
                    // Position 3, the last tab, and any higher position fall through to the
                    // sticker list.
                    default:
                        return StickerListFragment.newInstance();
                }
            }

            @Override
            public int getItemCount() {
                // Keeps the page count equal to the number of tab titles, so the mediator below
                // never indexes past the array.
                return TAB_TITLES.length;
            }
        });
        TabLayout tabs = findViewById(R.id.main_tabs);
        // attach links tab selection and pager swipes; each tab's text is the title string at its
        // pager position.
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TAB_TITLES[position])).attach();

        requestNeededPermissions();
    }

    private void requestNeededPermissions() {
        List<String> needed = new ArrayList<>();
        // From Android 10 storage permission is not requested at all, and below it an existing
        // grant is accepted, so the flag is set at once in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            GifQuararoApp.storagePermissionGranted = true;
        } else {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // POST_NOTIFICATIONS exists only from Android 13, so it is checked and added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // With nothing missing no dialog is shown and no result callback arrives.
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        // The bound on both arrays guards against a result whose arrays differ in length, such as
        // an empty grantResults.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Only a storage grant sets the flag; a denial leaves it as it was, and the
                // notification result has no effect here.
                GifQuararoApp.storagePermissionGranted = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 2024 are passed to InterstitialManager; other codes stop
        // after the superclass call.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
