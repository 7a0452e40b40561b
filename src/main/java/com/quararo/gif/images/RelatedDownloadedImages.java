/*
 * Shows already-saved GIFs from DownloadedImagesFragment's shared list in a swipeable pager and
 * sends the current one to another app on request. Each item already carries a URI, so a share
 * click sets pendingAction and calls shareToApp at once, with no download step. The starting page
 * comes from the intent's "pos" extra and the toolbar title from "title". A native ad is requested
 * into the ad container on creation, and a seek position is kept across recreation through the
 * instance state bundle.
 */
package com.quararo.gif.images;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.google.android.gms.ads.nativead.NativeAd;

import ads.NativeManager;

import app.gallery.DownloadedImagesFragment;

import app.torvinia.MediaUtils;
import app.torvinia.UriHolder;

import java.util.ArrayList;
import java.util.Objects;

public class RelatedDownloadedImages extends AppCompatActivity {

    /**
     * The same list object as DownloadedImagesFragment.downloadedImages, held by reference; items
     * are UriHolder and page i shows item i.
     */
    private ArrayList items;
    private LinearLayout adContainer;
    private ViewPager viewPager;
    /**
     * Carried across recreation through the "SEEK_POSITION_KEY" bundle entry.
     */
    private int seekPosition;
    /**
     * Target of the share being sent: a package name or "share"; "" means none. Cleared in
     * onResume and onDestroy.
     */
    private String pendingAction = "";
    private OnBackPressedCallback backCallback;
    private int screenHeight = 0;

    /**
     * The field must be set before shareToApp runs, because shareToApp reads it rather than taking
     * a parameter.
     */
    private void setActionAndShare(String target) {
        this.pendingAction = target;
        shareToApp();
    }

    /**
     * A loaded native ad is rendered into adContainer; when none is available, showDynamicAd fills
     * it only if the remote flag "failed_native_ads_start" is true.
     */
    private void loadNativeAd() {
        NativeManager.getInstance().show(new NativeManager.NativeCallback() {
            @Override
            public void onAdUnavailable() {
                if (GifQuararoApp.remoteConfig.getBoolean("failed_native_ads_start")) {
                    NativeManager.getInstance().showDynamicAd(RelatedDownloadedImages.this.adContainer, RelatedDownloadedImages.this);
                }
            }

            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                NativeManager.getInstance().populateNativeAd(nativeAd, RelatedDownloadedImages.this.adContainer, RelatedDownloadedImages.this);
            }
        }, true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityRelatedImages);
        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        // Fails fast if the toolbar did not install an action bar.
        Objects.requireNonNull(getSupportActionBar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(-1);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenHeight = displayMetrics.heightPixels;
        this.viewPager = (ViewPager) findViewById(IdRes.viewPager);
        this.adContainer = (LinearLayout) findViewById(IdRes.nativeAdContainer);
        // Requires "title" and "pos" extras; getExtras() is null without extras, which makes the
        // next line throw.
        Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(extras.getString("title"));
        // This adapter's count is that shared list's size, and ViewPager throws if the count
        // changes without notifyDataSetChanged.
        this.items = DownloadedImagesFragment.downloadedImages;
        this.viewPager.setAdapter(new RelatedImagePagerAdapter(getApplicationContext(), this.items));
        // Selected after the adapter is attached so the page count is known.
        this.viewPager.setCurrentItem(extras.getInt("pos"));
        // The listener does nothing; sharing reads the current item at click time.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        ImageView whatsappButton = findViewById(IdRes.whatsappButton);
        ImageView instagramButton = findViewById(IdRes.instagramButton);
        ImageView facebookButton = findViewById(IdRes.facebookButton);
        ImageView shareButton = findViewById(IdRes.shareButton);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button passes a fixed target that shareToApp matches exactly; "share" opens
                // a chooser.
                RelatedDownloadedImages.this.setActionAndShare("com.whatsapp");
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelatedDownloadedImages.this.setActionAndShare("com.facebook.katana");
            }
        });
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelatedDownloadedImages.this.setActionAndShare("com.instagram.android");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelatedDownloadedImages.this.setActionAndShare("share");
            }
        });
        loadNativeAd();
        // Back reports RESULT_OK; the Up item in onOptionsItemSelected finishes without setting a
        // result.
        this.backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                RelatedDownloadedImages.this.setResult(RESULT_OK);
                RelatedDownloadedImages.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, this.backCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDestroy() {
        // Clears any leftover action before teardown.
        this.pendingAction = "";
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar Up item is handled here; any other item goes to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Android passes a non-null bundle here; getInt returns 0 if the key is absent.
        this.seekPosition = bundle.getInt("SEEK_POSITION_KEY");
        Log.d("GifViewFragment", "onRestoreInstanceState Position=" + this.seekPosition);
    }

    @Override
    protected void onResume() {
        // Each resume, including the return from a share target, starts with no pending action.
        this.pendingAction = "";
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written under the same key that onRestoreInstanceState reads.
        bundle.putInt("SEEK_POSITION_KEY", this.seekPosition);
    }

    // Sends the current image to the app selected by pendingAction, or to a chooser for "share".
    public void shareToApp() {
        String str = this.pendingAction;
        // Each case sends a SEND intent of type image/gif with the current page's URI as the
        // stream. setPackage restricts it to one app, so startActivity throws if that app is
        // missing and the catch shows an error toast.
        switch (str) {
            case "com.instagram.android":
                try {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/gif");
                    intent.putExtra("android.intent.extra.STREAM", ((UriHolder) this.items.get(this.viewPager.getCurrentItem())).getUri());
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.errorOccurred), Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.whatsapp":
                try {
                    Intent intent2 = new Intent("android.intent.action.SEND");
                    intent2.setType("image/gif");
                    intent2.putExtra("android.intent.extra.STREAM", ((UriHolder) this.items.get(this.viewPager.getCurrentItem())).getUri());
                    intent2.setPackage("com.whatsapp");
                    startActivity(intent2);
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.errorOccurred), Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.facebook.katana":
                try {
                    Intent intent3 = new Intent("android.intent.action.SEND");
                    intent3.setType("image/gif");
                    intent3.putExtra("android.intent.extra.STREAM", ((UriHolder) this.items.get(this.viewPager.getCurrentItem())).getUri());
                    intent3.setPackage("com.facebook.katana");
                    startActivity(intent3);
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.errorOccurred), Toast.LENGTH_LONG).show();
                    return;
                }
            // The chooser lets the user pick any app that accepts the intent.
            case "share":
                try {
                    Intent intent4 = new Intent("android.intent.action.SEND");
                    intent4.setType("image/gif");
                    intent4.putExtra("android.intent.extra.STREAM", ((UriHolder) this.items.get(this.viewPager.getCurrentItem())).getUri());
                    startActivity(Intent.createChooser(intent4, "Share Images"));
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.errorOccurred), Toast.LENGTH_LONG).show();
                    return;
                }
            // "" sends nothing.
            default:
                return;
        }
    }

    /**
     * Pager adapter over the UriHolder list; each page loads its item's URI with Glide into an
     * inflated pagerItem view.
     */
    private class RelatedImagePagerAdapter extends PagerAdapter {
        ArrayList items;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs pagerItem's root view to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public RelatedImagePagerAdapter(Context context, ArrayList items) {
            this.items = items;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewItem = LayoutInflater.from(container.getContext()).inflate(LayoutIds.pagerItem, container, false);
            // Each item must be a UriHolder; any other type throws ClassCastException here.
            UriHolder uriHolder = (UriHolder) this.items.get(position);
            ImageView imageView = viewItem.findViewById(IdRes.pagerImage);
            // Both listener callbacks return false, so Glide's default display and error handling
            // stay in place.
            Glide.with(RelatedDownloadedImages.this).load(uriHolder.getUri()).listener(new com.bumptech.glide.request.RequestListener() {
                @Override
                public boolean onResourceReady(Object obj, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean firstResource) {
                    return onDrawableReady((Drawable) obj, model, target, dataSource, firstResource);
                }

                public boolean onDrawableReady(Drawable drawable, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean firstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException exception, Object model, com.bumptech.glide.request.target.Target target, boolean firstResource) {
                    return false;
                }
            }).apply(MediaUtils.createSettings()).into(imageView);
            // The view itself is the page key, matched by identity in isViewFromObject.
            container.addView(viewItem);
            return viewItem;
        }
    }
}
