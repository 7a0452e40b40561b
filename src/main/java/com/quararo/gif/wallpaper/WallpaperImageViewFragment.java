/*
 * Shows one category's wallpapers in a pager built from intent extras. Pages whose isads is 1 stay
 * behind a locked overlay until a rewarded ad is watched; the unlock is stored in PreferenceStore
 * under catValue plus the page id, and onCreate and the page-change listener both read that key to
 * choose the locked or unlocked layout. The apply sheet sets the home or lock screen wallpaper
 * from the current page's image, then downloads the same URL to a file that FileSaveListener and
 * FileSaveRunnable hand back to saveToGallery. listCate is shared by the pager, the unlock check
 * and the save step.
 */
package com.quararo.gif.wallpaper;

import android.content.Context;
import android.content.Intent;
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
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quararo.gif.DimenIds;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.utils.WallpaperCategoryModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ads.RewardedManager;
import app.torvinia.FitBitmapTransform;
import app.torvinia.MediaUtils;
import app.torvinia.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings({"DuplicatedCode", "Convert2MethodRef"})
public class WallpaperImageViewFragment extends AppCompatActivity {

    private boolean download_as_zip = false;
    private BottomSheetBehavior unlockSheetBehavior;
    private BottomSheetBehavior applySheetBehavior;
    private LinearLayout unlockSheet;
    private LinearLayout unlockedLayout;
    private LinearLayout lockedLayout;
    private LinearLayout applySheetLayout;
    private ViewPager viewPager;
    private AdView adView;
    private LinearLayout adContainerView;
    private ArrayList<WallpaperCategoryModel> listCate;
    // Id of the page whose locked overlay was last tapped. It is set before the unlock sheet opens
    // and, with catValue in front, forms the PreferenceStore key written when the reward is
    // granted.
    private String unlockItemId;
    // Both come from the intent extras in onCreate. catName becomes the toolbar title and the
    // suffix of saved file names; catValue is the prefix of every unlock key, so unlocks are kept
    // per category value.
    private String catName = "";
    private String catValue = "";
    private String downloadMarker = "";
    // Set by the earned-reward callback and read in onAdDismissed. It is a field because the reward
    // event and the close event arrive in separate callbacks.
    private boolean isReward = false;
    // The display width, and the display height minus the toolbar and banner heights; the pager
    // passes both to FitBitmapTransform for each page image.
    private int screenWidth;
    private int screenHeight;
    private OnBackPressedCallback onBackPressedCallback;

    // Loads a rewarded ad and shows it as soon as it is ready. The unlock is written for unlockItemId,
    // which is captured when the locked overlay is tapped, not for whatever page is current when
    // the ad closes.
    private void loadRewardedVideoAd() {
        RewardedManager.getInstance().show(this, new RewardedManager.RewardedCallback() {
            @Override
            public void onAdLoading() {
                // The progress dialog stays up until onLoadFailed or onAdReady dismisses it.
                MediaUtils.showProgressDialog(WallpaperImageViewFragment.this, 3);
                MediaUtils.updateDialogMessage(getResources().getString(ErrorStrings.loadingAd));
            }

            @Override
            public void onAdDismissed(boolean rewarded) {
                // Either the flag set by the earned-reward listener or the rewarded argument
                // grants the unlock. isReward is cleared only on this path, so a dismissal without
                // a reward writes nothing.
                if (isReward || rewarded) {
                    isReward = false;
                    // Example: catValue "nature" and unlockItemId "17" store true under
                    // "nature17", the same key onPageSelected reads for that page.
                    PreferenceStore.putBoolean(WallpaperImageViewFragment.this,
                            catValue + unlockItemId, true);
                    // These two views are shared by every page, so the page shown when the ad
                    // closes is the one switched to unlocked.
                    unlockedLayout.setVisibility(View.VISIBLE);
                    lockedLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(boolean showMessage) {
                MediaUtils.dismissProgressDialog();
                // The dialog is dismissed on every failure; the toast appears only when
                // showMessage is true.
                if (showMessage) {
                    MediaUtils.showToast(WallpaperImageViewFragment.this, getResources()
                            .getString(ErrorStrings.adNotAvailable));
                }
            }

            @Override
            public void onAdReady(RewardedAd rewardedAd) {
                MediaUtils.dismissProgressDialog();
                rewardedAd.show(WallpaperImageViewFragment.this,
                        new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                // Only records the reward; the unlock itself waits for
                                // onAdDismissed.
                                isReward = true;
                            }
                        });
            }
        });
    }

    // The banner width in dp is the display width in pixels divided by density, truncated: 1080 px
    // at density 2.625 gives 411, and the anchored adaptive size is requested for that width in
    // the current orientation.
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                (int) (adWidthPixels / density));
    }

    @SuppressWarnings("all")
    private void onWatchAdClicked(View view) {
        // Hides the unlock sheet, then starts the rewarded ad flow; unlockItemId was already set
        // when the overlay was tapped.
        unlockSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        loadRewardedVideoAd();
    }

    private void onDownloadSheetBackClicked(View view) {
        unlockSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @SuppressWarnings("all")
    private void onDownloadSheetTapped(View view) {
        unlockSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onDownloadSheetHideClicked(View view) {
        unlockSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @SuppressWarnings("all")
    private void onApplyLockScreenClicked(View view) {
        // Both apply buttons hide the sheet first and then call applyWallpaper, which works on
        // whatever page is current at that moment.
        applySheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        applyWallpaper(true);
    }

    @SuppressWarnings("all")
    private void onApplyHomeClicked(View view) {
        applySheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        applyWallpaper(false);
    }

    @SuppressWarnings("all")
    private void onApplySheetTapped(View view) {
        applySheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onApplySheetHideClicked(View view) {
        applySheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    // A new AdView is created on each call; removeAllViews keeps the container at one banner. The
    // ad unit id is read from remote config under "banner", and the size is set before loadAd.
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(GifQuararoApp.remoteConfig.getString("banner"));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    // lockScreen true sets the lock screen wallpaper, false sets the home one. The current page's
    // URL is loaded without FitBitmapTransform through a preload, and the result is handled only
    // in the listener, for that page even if another one is shown by then.
    private void applyWallpaper(final boolean lockScreen) {
        // Read once, before the asynchronous load, so the wallpaper set and the image saved both
        // belong to the page shown when the button was pressed.
        final int position = viewPager.getCurrentItem();
        // The application context keeps this request from being tied to the activity's lifecycle,
        // and preload fetches the image without a view to show it in.
        Glide
                .with(getApplicationContext())
                .load(listCate.get(position).getUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Toast.makeText(getApplicationContext(), getString(ErrorStrings.somethingWentWrong),
                                Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (lockScreen) {
                                        // Lock screen wallpaper is only attempted on API 24 and
                                        // above; older versions get a toast and no wallpaper
                                        // change.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            // The cast expects a BitmapDrawable; any other
                                            // drawable type throws, which lands in the catch
                                            // below.
                                            boolean isSuccess = MediaUtils.setLockWallpaper(WallpaperImageViewFragment.this, ((BitmapDrawable) resource).getBitmap());
                                            Toast.makeText(getApplicationContext(), (isSuccess ?
                                                            getResources().getString(ErrorStrings.lockScreenWallpaperSet) :
                                                            getResources().getString(ErrorStrings.wallpaperNotSet)),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), getResources()
                                                    .getString(ErrorStrings.lockScreenNotSupported), Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    } else {
                                        boolean isSuccess = MediaUtils.setHomeWallpaper(WallpaperImageViewFragment.this, ((BitmapDrawable) resource).getBitmap());
                                        Toast.makeText(getApplicationContext(), (isSuccess ?
                                                        getResources().getString(ErrorStrings.wallpaperSet) :
                                                        getResources().getString(ErrorStrings.wallpaperNotSet)),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    // Runs after either branch, including an unsupported lock
                                    // screen or a false isSuccess, so the image is cached and
                                    // saved whenever nothing threw above.
                                    downloadMarker = "download";
                                    cacheImageForSaving(listCate.get(position).getUrl(), position);
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), getString(ErrorStrings.somethingWentWrong),
                                            Toast.LENGTH_SHORT).show();

                                }

                            }
                        });
                        // Returning false lets Glide go on to notify the preload target as usual.
                        return false;
                    }
                })
                .preload();

    }

    // Downloads the image to Glide's cache as a File. The extension is read from the URL and
    // carried through to saveToGallery, with the page's position.
    private void cacheImageForSaving(String url, int position) {
        // The extension is taken from the URL text only, and can be an empty string when the URL
        // has none.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Tied to this activity through Glide.with(this), so the download can be cleared if the
        // activity is destroyed first, and saveToGallery is then not reached.
        Glide
                .with(this)
                .download(url)
                .listener(new FileSaveListener(this, extension, position))
                .preload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2025 is forwarded to RewardedManager; every result still goes to super
        // first.
        if (requestCode == 2025) {
            RewardedManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    // The name comes from the page the wallpaper was set from, plus catName. Example: id "17" and
    // title "Nature" give "17Nature".
    final void saveToGallery(File file, String extension, int position) {
        // position is the one captured in applyWallpaper and must still index listCate; a null
        // catName is appended as the text "null".
        String fileName = listCate.get(position).getId() + catName;
        MediaUtils.saveFileToWallpaperDir(this, file, fileName, extension);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.wallpaperViewer);
        Toolbar toolbar = findViewById(IdRes.toolbar);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        viewPager = findViewById(IdRes.viewPager);

        // For example, a 2340 px tall display with a 168 px toolbar and a 150 px banner gives
        // screenHeight 2022; each dimension is rounded to whole pixels before subtracting.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels - (Math.round(getResources().getDimension(DimenIds.toolbarHeight)) +
                Math.round(getResources().getDimension(DimenIds.bannerHeight)));

        // The intent must carry extras; without them extras is null and the next line throws.
        // "Data" must hold an ArrayList of WallpaperCategoryModel and "position" an index inside
        // it.
        Bundle extras = getIntent().getExtras();

        catName = extras.getString("title");
        catValue = extras.getString("cat_value");

        getSupportActionBar().setTitle(catName);

        LinearLayout apply_wallpaper = findViewById(IdRes.applyWallpaper);
        lockedLayout = findViewById(IdRes.lockedLayout);
        unlockedLayout = findViewById(IdRes.unlockedLayout);
        unlockSheet = findViewById(IdRes.unlockSheet);
        applySheetLayout = findViewById(IdRes.applySheet);

        listCate = (ArrayList<WallpaperCategoryModel>) extras.getSerializable("Data");
        ImagePagerAdapter adapter = new ImagePagerAdapter(getApplicationContext(), listCate);
        // screenWidth and screenHeight are set above, before the adapter, since every page reads
        // them when it loads its image.
        viewPager.setAdapter(adapter);
        // The start page is selected before the change listener is added, so onPageSelected does
        // not run for it.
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
                // downloadMarker is reset for each newly selected page.
                downloadMarker = "";
                // A page is locked only when isads is 1 and no true value is stored under catValue
                // plus its id; every other page shows the unlocked layout.
                if (!PreferenceStore.getBoolean(WallpaperImageViewFragment.this
                        , catValue + listCate.get(position).getId()
                        , false)
                        && listCate.get(position).getIsads() == 1) {
                    lockedLayout.setVisibility(View.VISIBLE);
                    unlockedLayout.setVisibility(View.GONE);
                } else {
                    unlockedLayout.setVisibility(View.VISIBLE);
                    lockedLayout.setVisibility(View.GONE);
                }
            }
        });

        // Same rule as onPageSelected, applied to the start page, which that listener never sees.
        if (!PreferenceStore.getBoolean(WallpaperImageViewFragment.this
                , catValue + listCate.get(extras.getInt("position")).getId()
                , false)
                && listCate.get(extras.getInt("position"))
                .getIsads() == 1) {
            lockedLayout.setVisibility(View.VISIBLE);
            unlockedLayout.setVisibility(View.GONE);
        } else {
            unlockedLayout.setVisibility(View.VISIBLE);
            lockedLayout.setVisibility(View.GONE);
        }
        apply_wallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showApplySheet();
            }
        });

        lockedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is captured here, at tap time, so the unlock written after the ad is for
                // this page.
                unlockItemId = listCate.get(viewPager.getCurrentItem()).getId();
                showDownloadSheet();
            }
        });

        adContainerView = findViewById(IdRes.adContainer);

        // Both sheets start hidden and are expanded only by showDownloadSheet or showApplySheet.
        unlockSheetBehavior = BottomSheetBehavior.from(unlockSheet);
        unlockSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        applySheetBehavior = BottomSheetBehavior.from(applySheetLayout);
        applySheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        loadBannerAd();

        // Back sets RESULT_OK before finishing, so the calling screen receives an OK result.
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // The null checks here and in onPause and onResume cover an adView that loadBannerAd never
        // created.
        if (adView != null) {
            adView.destroy();
        }
        downloadMarker = "";
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up button finishes without calling setResult, unlike the back callback, so
        // the caller gets the default result here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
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

    public void showApplySheet() {
        // The listeners are set again on every call; setOnClickListener replaces the old one, so
        // opening the sheet repeatedly does not stack handlers.
        ImageView applySheetBack = applySheetLayout.findViewById(IdRes.sheetClose);
        LinearLayout applyHomeButton = applySheetLayout.findViewById(IdRes.applyHome);

        LinearLayout apply_screen = applySheetLayout.findViewById(IdRes.applyLockScreen);
        apply_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onApplyLockScreenClicked(v);
            }
        });
        // The home option goes through onApplyHomeClicked, which sets the home screen wallpaper and
        // then saves the image.
        applyHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onApplyHomeClicked(v);


            }
        });


        // A tap on the sheet's own background hides it, the same as the close icon.
        applySheetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onApplySheetTapped(v);
            }
        });

        applySheetBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onApplySheetHideClicked(v);
            }
        });

        applySheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    public void showDownloadSheet() {
        LinearLayout downloadLayoutBack = unlockSheet.findViewById(IdRes.unlockSheetCancel);
        ImageView lockedSheetBack = unlockSheet.findViewById(IdRes.sheetClose);
        // Watch video hides the sheet and starts the rewarded ad; the cancel row, the close icon
        // and a tap on the sheet only hide it.
        LinearLayout watchVideoButton = unlockSheet.findViewById(IdRes.watchVideo);
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onWatchAdClicked(v);
            }
        });
        downloadLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                onDownloadSheetBackClicked(v);
            }
        });
        unlockSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDownloadSheetTapped(v);
            }
        });
        lockedSheetBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadSheetHideClicked(v);

            }
        });
        unlockSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    // Creates one page view per list entry on demand and returns that view as the page key.
    private class ImagePagerAdapter extends PagerAdapter {

        ArrayList<WallpaperCategoryModel> list;

        private ImagePagerAdapter(Context context, ArrayList<WallpaperCategoryModel> wallpapers) {

            list = wallpapers;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page layout's root must be a FrameLayout, or this cast throws when a page is
            // removed.
            container.removeView((FrameLayout) object);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Inflated without attaching so the pager can add it itself further down; the view is
            // also the object returned as this page's key.
            View view = LayoutInflater.from(collection.getContext()).inflate(LayoutIds.wallpaperPage, collection, false);
            WallpaperCategoryModel wallpaper = list.get(position);
            final ImageView imageView = view.findViewById(IdRes.wallpaperImage);
            ImageView pro = view.findViewById(IdRes.proBadge);
            // INVISIBLE rather than GONE keeps the badge's space in the layout for free pages.
            if (wallpaper.getIsads() == 1) {
                pro.setVisibility(View.VISIBLE);
            } else {
                pro.setVisibility(View.INVISIBLE);
            }

            // Page images go through FitBitmapTransform with the precomputed screen size, unlike
            // applyWallpaper, which loads the untransformed image.
            Glide.with(WallpaperImageViewFragment.this).load(list.get(position).getUrl())
                    .transform(new FitBitmapTransform(screenWidth, screenHeight))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .apply(MediaUtils.createSettings())
                    .into(imageView);
            collection.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by identity with the view returned from instantiateItem.
            return view == object;
        }
    }
}
