/*
 * Full-screen activity that pages through the images in DownloadedFragment.downloadedImages,
 * starting at the index passed in the intent. It lets the user set the current image as the home
 * or lock-screen wallpaper. onCreate wires the pager, two bottom sheets and an adaptive banner;
 * tapping the open-sheet button expands the action sheet and attaches its handlers. A home or lock
 * choice hides the sheet and calls downloadWallpaper, which reloads the current page's URI through
 * Glide and hands the bitmap to MediaUtils on the UI thread. The banner AdView is paused, resumed
 * and destroyed along with the activity lifecycle.
 */
package com.quararo.gif.wallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.torvinia.FitBitmapTransform;
import app.torvinia.MediaUtils;
import app.torvinia.UriHolder;

import com.quararo.gif.DimenIds;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Objects;

import ui.wallpaper.DownloadedFragment;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class DownloadWallpaperViewFragment extends AppCompatActivity {


    private LinearLayout contentLayout, optionsSheet, actionSheet;
    private LinearLayout bannerContainer, loadingLayout;
    private ViewPager viewPager;
    private OnBackPressedCallback backCallback;
    /**
     * Both sheets start hidden in onCreate; after that, only actionSheetBehavior changes state in
     * this class.
     */
    private BottomSheetBehavior optionsSheetBehavior, actionSheetBehavior;
    /**
     * Target size for each page's FitBitmapTransform: the full screen width, and the screen height
     * minus the pager's top and bottom offsets.
     */
    private int imageWidth, imageHeight;
    private String title = "";
    /**
     * Refers to the list held by DownloadedFragment rather than a copy. Elements are cast to
     * UriHolder when used, and both the pager and downloadWallpaper index it by pager position.
     */
    private ArrayList wallpapers;
    private AdView adView;

    /**
     * Loads the image at the pager's current position when the call is made. preload() binds no
     * view, so the listener is the only place the decoded Drawable is used. lockScreen true
     * targets the lock screen; false targets the home screen.
     */
    private void downloadWallpaper(final boolean lockScreen) {

        com.bumptech.glide.Glide.with(getApplicationContext())
                .load(((UriHolder) wallpapers.get(viewPager.getCurrentItem())).getUri()).listener(new RequestListener() {
            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                Toast.makeText(getApplicationContext(), getString(ErrorStrings.errorMessage), Toast.LENGTH_SHORT).show();
                // Returning false leaves Glide's own failure handling in place; the short error
                // toast is the only feedback the user gets.
                return false;
            }

            public boolean handleResource(Drawable resource, Object model, Target target, DataSource spec, boolean isFirstResource) {
                // Setting the wallpaper and showing the toast are posted to the UI thread.
                // Returning false lets Glide finish handling the resource normally.
                runOnUiThread(() -> showResultToast(lockScreen, resource));
                return false;
            }

            private void showResultToast(boolean lockScreen, Drawable resource) {
                try {
                    boolean success = false;
                    String message = "";
                    // Lock-screen wallpaper needs API 24. Below that, no wallpaper call is made
                    // and only the unsupported message is shown, with success left false.
                    if (lockScreen) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            success = MediaUtils.setLockWallpaper
                                    (DownloadWallpaperViewFragment.this,
                                            ((BitmapDrawable) resource).getBitmap());

                            if (success) {
                                message = getResources().getString(ErrorStrings.lockWallpaperSet);
                            } else {
                                message = getResources().getString(ErrorStrings.wallpaperFailed);
                            }

                        } else {
                            message = getResources().getString(ErrorStrings.lockWallpaperUnsupported);
                        }
                    } else {
                        success = MediaUtils.setHomeWallpaper(DownloadWallpaperViewFragment.this, ((BitmapDrawable) resource).getBitmap());

                        if (success) {
                            message = getResources().getString(ErrorStrings.homeWallpaperSet);
                        } else {
                            message = getResources().getString(ErrorStrings.wallpaperFailed);
                        }

                    }


                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(ErrorStrings.errorMessage), Toast.LENGTH_SHORT).show();
                }
            }
        }).preload();
    }

    /**
     * Converts the display width from pixels to dp, which the adaptive banner call expects. For
     * example, 1080 px at density 2.625 gives 411.4, truncated to 411 dp. It uses the whole
     * display width, not the width of bannerContainer.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void onLockScreenClicked(View view) {
        actionSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        downloadWallpaper(true);
    }

    private void onSetClicked(View view) {
        actionSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        downloadWallpaper(false);
    }

    /**
     * Tapping the sheet's own background dismisses it the same way the close button does.
     */
    private void onSheetBackgroundClicked(View view) {
        actionSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onCloseClicked(View view) {
        actionSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }


    /**
     * Called once from onCreate, after bannerContainer is looked up. The unit id comes from the
     * remote-config key "banner", and the size is set before loadAd starts the request.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(GifQuararoApp.remoteConfig.getString("banner"));
        bannerContainer.removeAllViews();
        bannerContainer.addView(adView);
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Runs on every tap of the open-sheet button. It sets the same listeners again, replacing the
     * previous ones because each view keeps a single click listener, and then expands the action
     * sheet. It needs actionSheet and actionSheetBehavior, which onCreate assigns first.
     */
    public void setupSheetClicks() {
        View closeButton = (ImageView) actionSheet.findViewById(IdRes.closeButton);
        View downloadButton = (LinearLayout) actionSheet.findViewById(IdRes.lockWallpaperButton);
        View setButton = (LinearLayout) actionSheet.findViewById(IdRes.homeWallpaperButton);
        downloadButton.setOnClickListener((v) -> onLockScreenClicked(v));
        setButton.setOnClickListener((v) -> onSetClicked(v));
        actionSheet.setOnClickListener((v) -> onSheetBackgroundClicked(v));
        closeButton.setOnClickListener((v) -> onCloseClicked(v));
        actionSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_download_wallpaper_view);
        Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        viewPager = findViewById(IdRes.viewPager);
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        imageWidth = displaymetrics.widthPixels;
        // The offsets are rounded separately before being subtracted. For example, a 2220 px
        // screen with offsets of 56.4 and 50 px gives 2220 - (56 + 50) = 2114.
        imageHeight = displaymetrics.heightPixels - (Math.round(getResources().getDimension(DimenIds.pagerTopOffset)) + Math.round(getResources().getDimension(DimenIds.pagerBottomOffset)));

        // The intent must carry extras with "title" and "position". Without them, extras is null and
        // the next line throws.
        Bundle extras = getIntent().getExtras();
        // The title also labels the action bar on the next line.
        title = extras.getString("title");
        getSupportActionBar().setTitle(title);

        View openSheetButton = findViewById(IdRes.openSheetButton);
        loadingLayout = findViewById(IdRes.loadingLayout);
        contentLayout = findViewById(IdRes.contentLayout);
        optionsSheet = findViewById(IdRes.optionsSheet);
        actionSheet = findViewById(IdRes.actionSheet);
        // The adapter shows whatever this shared list holds at this moment; the activity does not
        // notify the adapter of later changes.
        wallpapers = DownloadedFragment.downloadedImages;
        WallpaperPagerAdapter wallAdapter = new WallpaperPagerAdapter(getApplicationContext(), wallpapers);
        viewPager.setAdapter(wallAdapter);
        // A missing "position" key gives 0, the first page. The adapter must be set first, or
        // there are no pages to move to.
        viewPager.setCurrentItem(extras.getInt("position"));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
        // Content is shown at once; the loading layout is hidden without waiting for any image to
        // load.
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        openSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupSheetClicks();
            }
        });
        // Must be assigned before loadBannerAd runs, because that method empties this container
        // and adds the AdView into it.
        bannerContainer = (LinearLayout) findViewById(IdRes.bannerContainer);
        optionsSheetBehavior = BottomSheetBehavior.from(optionsSheet);
        optionsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        actionSheetBehavior = BottomSheetBehavior.from(actionSheet);
        actionSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        loadBannerAd();
        // The back gesture reports RESULT_OK to the caller before closing, whereas the toolbar Up
        // button in onOptionsItemSelected finishes without setting a result.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    protected void onDestroy() {
        // adView is null only if onCreate stopped before loadBannerAd.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes the screen directly; other menu items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Pausing the banner before super.onPause stops ad activity while the screen is not in
        // front; onResume undoes this.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the banner paused in onPause.
        if (adView != null) {
            adView.resume();
        }
    }


    /**
     * Builds one inflated page per position from items. The page View itself is the key object, so
     * isViewFromObject compares by identity and destroyItem removes that same view. This requires
     * the item layout's root to be a FrameLayout.
     */
    private class WallpaperPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        ArrayList items;

        private WallpaperPagerAdapter(Context context, ArrayList items) {
            this.items = items;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            FrameLayout layout = (FrameLayout) object;
            container.removeView(layout);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View page = inflater.inflate(LayoutIds.fragment_gif_view_pager_item, container, false);
            UriHolder item = (UriHolder) items.get(position);
            ImageView photoview = page.findViewById(IdRes.photoView);
            ImageView gifmark = page.findViewById(IdRes.gifMark);

            // Each page loads its URI scaled by FitBitmapTransform to imageWidth by imageHeight,
            // with MediaUtils.createSettings applied. The listener returns false in both branches,
            // so Glide still puts the result, or its failure handling, into photoview.
            com.bumptech.glide.Glide.with(DownloadWallpaperViewFragment.this)
                    .load(item.getUri())
                    .transform(new FitBitmapTransform(imageWidth, imageHeight))
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onResource((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            return false;
                        }

                        public boolean onResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }


                    }
                    )
                    .apply(MediaUtils.createSettings()).into(photoview);

            // The GIF marker is hidden on every page; INVISIBLE keeps its space in the layout.
            gifmark.setVisibility(View.INVISIBLE);
            // The page must be added to the container before it is returned, because ViewPager
            // only keeps the returned object and expects the view to be attached already.
            container.addView(page);
            return page;
        }
    }
}
