/*
 * Shows the downloaded GIFs in a swipeable pager that opens at the position passed in the
 * launching intent, and lets the user share the GIF on the current page. The list is not copied:
 * the activity and its pager adapter both read the static DownloadedGifFragment.downloadedGifs
 * list, and the share code indexes it with the pager's current item. A share button click goes
 * through chooseTarget, which stores a target key in shareTarget and calls shareGif; shareGif
 * switches on that key to build an ACTION_SEND intent. A native ad is requested into adContainer
 * on create, and pressing back sets RESULT_OK before finishing.
 */
package com.quararo.gif;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.NativeAd;

import ads.NativeManager;

import app.torvinia.MediaUtils;
import app.torvinia.UriHolder;

import gallery.DownloadedGifFragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Objects;

public class RelatedDownloadedGif extends AppCompatActivity {

    /**
     * Same list object as DownloadedGifFragment.downloadedGifs, holding UriHolder items; it stays
     * null when that static list is null.
     */
    private ArrayList gifList;
    private ViewPager viewPager;
    /**
     * Target key read by shareGif: one of three package names or "share"; it is reset in onResume
     * and onDestroy.
     */
    private String shareTarget = "";
    /**
     * Display height in pixels, taken once in onCreate from the default display metrics.
     */
    private int screenHeight = 0;
    private LinearLayout adContainer;
    /**
     * Saved under "SEEK_POSITION_KEY" in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private int seekPosition;
    private OnBackPressedCallback backCallback;

    /**
     * Each of the four click handlers maps its button to one target key and passes it to
     * chooseTarget.
     */
    private void onWhatsAppClick(View v) {
        chooseTarget("com.whatsapp");
    }

    private void onFacebookClick(View v) {
        chooseTarget("com.facebook.katana");
    }

    private void onInstagramClick(View v) {
        chooseTarget("com.instagram.android");
    }

    private void onShareClick(View v) {
        chooseTarget("share");
    }

    /**
     * The field is set before shareGif runs, so shareGif always sees the target of the latest
     * click.
     */
    private void chooseTarget(String target) {
        shareTarget = target;
        shareGif();
    }

    /**
     * On a loaded ad, NativeManager fills adContainer. When no ad is available, a dynamic ad is
     * shown only if the remote config flag is true; otherwise the container is left untouched.
     */
    private void loadNativeAd() {
        NativeManager.getInstance().show(new NativeManager.NativeCallback() {
            @Override
            public void onAdLoaded(NativeAd ad) {
                NativeManager.getInstance()
                        .populateNativeAd(ad, adContainer, RelatedDownloadedGif.this);
            }

            @Override
            public void onAdUnavailable() {
                if (GifQuararoApp.remoteConfig.getBoolean("failed_native_ads_start")) {
                    NativeManager.getInstance()
                            .showDynamicAd(adContainer, RelatedDownloadedGif.this);
                }
            }
        }, true);
    }

    /**
     * Creates one page per list element. The inflated page view is itself the key object, which is
     * why isViewFromObject compares by identity and destroyItem removes that same view.
     */
    private class GifPagerAdapter extends PagerAdapter {
        ArrayList items;

        public GifPagerAdapter(Context context, ArrayList items) {
            this.items = items;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The cast requires the root of the page layout to be a RelativeLayout; any other root
            // type throws ClassCastException here.
            container.removeView((RelativeLayout) object);

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // attachToRoot is false because the view is added to the container by hand further
            // down; passing true would make inflate return the container instead of the page.
            final View pageView =
                    LayoutInflater.from(container.getContext())
                            .inflate(LayoutIds.item_related_gif, container, false);
            // Each list element must be a UriHolder, or the cast throws.
            final UriHolder gifDetails = (UriHolder) items.get(position);

            final ImageView gifView = pageView.findViewById(IdRes.iv_gif);

            // Glide loads the URI asynchronously into the page's ImageView using the settings from
            // MediaUtils.createSettings. Both listener callbacks return false, so Glide still does
            // its default handling on success and on failure.
            Glide.with(RelatedDownloadedGif.this)
                    .load(gifDetails.getUri())
                    .listener(
                            new RequestListener() {
                                @Override
                                public boolean onLoadFailed(
                                        GlideException e,
                                        Object model,
                                        Target target,
                                        boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(
                                        Object resource,
                                        Object model,
                                        Target target,
                                        DataSource dataSource,
                                        boolean isFirstResource) {
                                    // The raw Object overload only casts the resource to Drawable
                                    // and delegates to the typed overload below.
                                    return onResourceReady(
                                            (Drawable) resource,
                                            model,
                                            target,
                                            dataSource,
                                            isFirstResource);
                                }

                                public boolean onResourceReady(
                                        Drawable resource,
                                        Object model,
                                        Target target,
                                        DataSource dataSource,
                                        boolean isFirstResource) {

                                    return false;
                                }
                            })
                    .apply(MediaUtils.createSettings())
                    .into(gifView);

            // ViewPager expects instantiateItem to add the page to the container itself before
            // returning the key object.
            container.addView(pageView);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_related_downloaded_gif);

        Toolbar tb = findViewById(IdRes.toolbar);

        setSupportActionBar(tb);
        // requireNonNull fails fast if no action bar is set; after setSupportActionBar one exists,
        // so the later unchecked calls rely on this.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        tb.setTitleTextColor(Color.WHITE);
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;

        viewPager = findViewById(IdRes.view_pager);

        adContainer = findViewById(IdRes.ad_container);

        // The launching intent carries "title" for the toolbar and "pos" for the starting page.
        Bundle bundle = getIntent().getExtras();
        getSupportActionBar().setTitle(bundle.getString("title"));

        // When the static list is null, no adapter and no button listeners are set, so the pager
        // stays empty and the share buttons do nothing.
        if (DownloadedGifFragment.downloadedGifs != null) {

            gifList = DownloadedGifFragment.downloadedGifs;

            GifPagerAdapter adapter = new GifPagerAdapter(getApplicationContext(), gifList);

            viewPager.setAdapter(adapter);
            // This is called after setAdapter so the position is checked against a known count.
            // For example, pos 3 opens on the fourth GIF; ViewPager clamps values past the end to
            // the last page.
            viewPager.setCurrentItem(bundle.getInt("pos"));

            viewPager.addOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageScrolled(
                                int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                        }
                    });

            final ImageView whatsAppButton = findViewById(IdRes.iv_whatsapp);
            final ImageView facebookButton = findViewById(IdRes.iv_facebook);
            final ImageView instagramButton = findViewById(IdRes.iv_instagram);
            final ImageView shareButton = findViewById(IdRes.iv_share);
            whatsAppButton.setOnClickListener(v -> onWhatsAppClick(v));
            facebookButton.setOnClickListener(v -> onFacebookClick(v));
            instagramButton.setOnClickListener(v -> onInstagramClick(v));
            shareButton.setOnClickListener(v -> onShareClick(v));
        }

        loadNativeAd();

        // The callback is created enabled, so it takes over the back press. Setting RESULT_OK lets
        // the caller tell this exit apart. Registering it with this activity as the lifecycle
        // owner ties its lifetime to the activity.
        backCallback =
                new OnBackPressedCallback(true) {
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
        shareTarget = "";
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        // The toolbar Up button finishes without calling setResult, so the caller receives the
        // default RESULT_CANCELED, unlike the back press.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt returns 0 when the key is absent.
        seekPosition = savedInstanceState.getInt("SEEK_POSITION_KEY");
        Log.d("RelatedDownloadedGif", "onRestoreInstanceState Position=" + seekPosition);
    }

    @Override
    protected void onResume() {
        shareTarget = "";

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SEEK_POSITION_KEY", seekPosition);
    }

    /**
     * Every case builds an ACTION_SEND intent of type image/gif whose EXTRA_STREAM is the URI of
     * the GIF on the current page. An unmatched shareTarget makes this method do nothing.
     */
    public void shareGif() {

        switch (shareTarget) {
            case "com.whatsapp": {
                try {

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/gif");
                    intent.putExtra(
                            Intent.EXTRA_STREAM,
                            ((UriHolder) gifList.get(viewPager.getCurrentItem())).getUri());
                    // setPackage limits delivery to that one app. If it is not installed,
                    // startActivity throws ActivityNotFoundException, which is caught below and
                    // shown as a toast.
                    intent.setPackage("com.whatsapp");
                    startActivity(intent);
                } catch (Exception e) {

                    Toast.makeText(
                                    RelatedDownloadedGif.this,
                                    getString(ErrorStrings.share_failed),
                                    Toast.LENGTH_LONG)
                            .show();
                }

                break;
            }
            case "com.facebook.katana": {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/gif");
                    intent.putExtra(
                            Intent.EXTRA_STREAM,
                            ((UriHolder) gifList.get(viewPager.getCurrentItem())).getUri());
                    intent.setPackage("com.facebook.katana");
                    startActivity(intent);
                } catch (Exception e) {

                    Toast.makeText(
                                    RelatedDownloadedGif.this,
                                    getString(ErrorStrings.share_failed),
                                    Toast.LENGTH_LONG)
                            .show();
                }

                break;
            }
            case "com.instagram.android": {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/gif");
                    intent.putExtra(
                            Intent.EXTRA_STREAM,
                            ((UriHolder) gifList.get(viewPager.getCurrentItem())).getUri());
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(
                                    RelatedDownloadedGif.this,
                                    getString(ErrorStrings.share_failed),
                                    Toast.LENGTH_LONG)
                            .show();
                }

                break;
            }
            case "share":
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            ((UriHolder) gifList.get(viewPager.getCurrentItem())).getUri());
                    // The generic target wraps the intent in a system chooser titled "Share Gif"
                    // instead of naming a package.
                    startActivity(Intent.createChooser(shareIntent, "Share Gif"));
                } catch (Exception e) {
                    Toast.makeText(
                                    RelatedDownloadedGif.this,
                                    getString(ErrorStrings.share_failed),
                                    Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }
}
