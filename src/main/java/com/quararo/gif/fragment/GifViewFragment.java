/*
 * Activity that pages through a list of Category items passed in the intent, shows each item's GIF
 * with Glide, and lets the user save or share the current one. A save or share button stores its
 * choice in shareTarget. If updateDownloadButton last found the file already saved, shareGif sends
 * it at once. Otherwise downloadGif fetches it, and DownloadListener with SaveRunnable bring the
 * file back on the UI thread to onGifSaved, which writes it to the app folder and then shares it
 * unless the choice was save only. The saved name is the item's id, then the title, then the URL's
 * extension, and isDownloaded uses the same rule to find it.
 */
package com.quararo.gif.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quararo.gif.DrawableIds;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.utils.Category;
import com.google.android.gms.ads.nativead.NativeAd;

import app.torvinia.MediaUtils;
import ads.NativeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class GifViewFragment extends AppCompatActivity {

    /**
     * Set from the "title" extra in onCreate and part of every saved file name, so the same GIF
     * opened under another title counts as not saved.
     */
    private String title = "";

    /**
     * Holds a target package, "share" for the chooser, "download" for save only, or "" for
     * nothing. onResume, onDestroy and a page change reset it to "".
     */
    private String shareTarget = "";

    /**
     * Cached result of isDownloaded for the current page, refreshed only by updateDownloadButton;
     * selectShareTarget uses it without checking the disk again.
     */
    private boolean downloaded = false;
    private OnBackPressedCallback backCallback;

    private ImageView downloadButton;
    /**
     * Written only by isDownloaded when the file exists, so after moving to an unsaved page it
     * still points at an earlier page's file; shareGif and the viewer button read it.
     */
    private File savedFile;
    private ViewPager viewPager;
    private int screenHeight = 0;

    /**
     * Raw list from the "Data" extra; each element is cast to Category where used, so any other
     * element type throws ClassCastException.
     */
    private ArrayList categories;

    private LinearLayout adContainer;

    private boolean isDownloaded() {
        boolean downloaded = false;
        // Example: a URL ending in "cat.gif" gives "gif", so id "42" and title "Funny" look for
        // "42Funny.gif" in the app directory; a URL without an extension gives an empty string and
        // a name ending in a dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(((Category) categories.get(viewPager.getCurrentItem())).getUrl());
        File savedFile = new File(MediaUtils.getAppDir(), ((Category) categories.get(viewPager.getCurrentItem())).getId() + title + "." + extension);
        if (savedFile.exists()) {
            this.savedFile = savedFile;
            downloaded = true;
        }
        return downloaded;
    }

    private void shareWhatsApp(View view) {
        selectShareTarget("com.whatsapp");
    }

    private void shareFacebook(View view) {
        selectShareTarget("com.facebook.katana");
    }

    private void shareInstagram(View view) {
        selectShareTarget("com.instagram.android");
    }

    private void shareSystem(View view) {
        selectShareTarget("share");
    }

    /**
     * Builds each page on demand; the inflated page view is itself the key that instantiateItem
     * returns, which is why isViewFromObject compares the two directly.
     */
    private class GifPagerAdapter extends PagerAdapter {

        ArrayList items;

        private GifPagerAdapter(Context context, ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Category category = (Category) items.get(position);
            // Inflated against the container to get its layout params, but attached by hand below
            // as PagerAdapter expects.
            View viewItem = LayoutInflater.from(container.getContext()).inflate(LayoutIds.itemGifPager, container, false);
            ImageView imageView = viewItem.findViewById(IdRes.gifImage);
            // Both listener callbacks return false, so Glide still delivers the GIF, or handles
            // the failure, on imageView itself.
            Glide.with(GifViewFragment.this).asGif().load(category.getUrl()).listener(new RequestListener<GifDrawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            }).apply(MediaUtils.createSettings()).into(imageView);
            container.addView(viewItem);
            return viewItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast needs the itemGifPager root to be a RelativeLayout; otherwise removing a
            // page throws ClassCastException.
            container.removeView((RelativeLayout) object);
        }

    }

    /**
     * Sends savedFile as an image/gif ACTION_SEND. The three package cases limit the intent to
     * that app, "share" opens a chooser, and "download" or "" fall through to default and do
     * nothing. Any exception, such as no activity being found when the app is not installed, shows
     * the actionFailed toast instead.
     */
    public void shareGif() {
        switch (shareTarget) {
            case "com.facebook.katana":
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), savedFile));
                    shareIntent.setPackage("com.facebook.katana");
                    startActivity(shareIntent);
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.actionFailed), Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.whatsapp":
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), savedFile));
                    shareIntent.setPackage("com.whatsapp");
                    startActivity(shareIntent);
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.actionFailed), Toast.LENGTH_LONG).show();
                    return;
                }
            case "com.instagram.android":
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), savedFile));
                    shareIntent.setPackage("com.instagram.android");
                    startActivity(shareIntent);
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.actionFailed), Toast.LENGTH_LONG).show();
                }
                return;
            case "share":
                try {
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), savedFile));
                    startActivity(Intent.createChooser(shareIntent, "Share Gif"));
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.actionFailed), Toast.LENGTH_LONG).show();
                    return;
                }
            default:
        }
    }

    private void downloadGif(String gifUrl) {
        // Downloads to a File and hands over the URL's extension and the page it belongs to, so the
        // saved name matches the one isDownloaded looks for.
        Glide.with(this).download(gifUrl).listener(new DownloadListener(this, MimeTypeMap.getFileExtensionFromUrl(gifUrl), viewPager.getCurrentItem())).preload();
    }

    /**
     * shareTarget is set before any download starts because onGifSaved reads it when the file
     * arrives to decide whether to share.
     */
    private void selectShareTarget(String target) {
        boolean isDownloaded = downloaded;
        shareTarget = target;
        if (isDownloaded) {
            shareGif();
        } else {
            downloadGif(((Category) categories.get(viewPager.getCurrentItem())).getUrl());
        }
    }

    /**
     * Runs on the UI thread through SaveRunnable. The name uses the page the download started on,
     * even if another page is current by now.
     */
    final void onGifSaved(File gifFile, String extension, int position) {
        // The base name (id plus title) and the extension are the same parts isDownloaded joins
        // with a dot, so the next check finds this file.
        Uri saveFileToAppDir = MediaUtils.saveFileToAppDir(this, gifFile, ((Category) categories.get(position)).getId() + title, extension);
        // The media scanner broadcast asks the system to index the new file so gallery apps can
        // list it.
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(saveFileToAppDir);
        sendBroadcast(intent);
        Toast.makeText(this, "Save Successfully.", Toast.LENGTH_SHORT).show();
        // Comes before shareGif because it calls isDownloaded, which points savedFile at the file
        // just written while the same page is current; after a page change shareTarget is "" and
        // nothing is shared.
        updateDownloadButton();
        // With "download" only the save happens; with "" the call reaches shareGif's default case
        // and also does nothing.
        if (!shareTarget.equals("download")) {
            shareGif();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityGifView);
        Toolbar toolbar = findViewById(IdRes.gifViewToolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(-1);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        viewPager = findViewById(IdRes.gifPager);
        adContainer = findViewById(IdRes.nativeAdContainer);
        Bundle extras = getIntent().getExtras();
        // Intent extras must be present; a missing bundle throws NullPointerException here.
        title = extras.getString("title");
        getSupportActionBar().setTitle(title);
        // "Data" must hold a serializable ArrayList of Category; a null list fails as soon as the
        // adapter counts its items.
        categories = (ArrayList) extras.getSerializable("Data");
        viewPager.setAdapter(new GifPagerAdapter(getApplicationContext(), categories));
        // Set before the page listener is added, so the starting page does not trigger
        // onPageSelected; the updateDownloadButton call further down covers that page.
        viewPager.setCurrentItem(extras.getInt("position"));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The new page may have a different saved state, so the button is refreshed, and a
                // pending share of the previous page's GIF is dropped.
                shareTarget = "";
                updateDownloadButton();
            }
        });

        ImageView whatsappButton = findViewById(IdRes.whatsappButton);
        ImageView instagramButton = findViewById(IdRes.instagramButton);
        ImageView facebookButton = findViewById(IdRes.facebookButton);
        ImageView shareButton = findViewById(IdRes.shareButton);


        downloadButton = findViewById(IdRes.downloadButton);

        // Must follow the assignment above and the pager setup, since it reads downloadButton,
        // viewPager and categories.
        updateDownloadButton();

                downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is either "downloaded" or "Remain", set by updateDownloadButton before
                // this listener is attached; a saved GIF opens in a viewer with read permission
                // granted on its URI.
                if (downloadButton.getTag().equals("downloaded")) {
                    try {
                        Uri savedUri = MediaUtils.getFileUri(getApplicationContext(), savedFile);
                        Intent intent = new Intent("android.intent.action.VIEW", savedUri);
                        intent.setDataAndType(savedUri, "image/gif");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        return;
                    } catch (Exception unused) {
                        Toast.makeText(GifViewFragment.this, getString(ErrorStrings.actionFailed), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Saving happens only while GifQuararoApp.storagePermissionGranted is true. Otherwise the
                // user just sees the permission toast.
                if (GifQuararoApp.storagePermissionGranted) {
                    // Save-only mode makes onGifSaved skip the share step.
                    shareTarget = "download";
                    downloadGif(((Category) categories.get(viewPager.getCurrentItem())).getUrl());
                    return;
                }
                Toast.makeText(getApplicationContext(), "Please give a permission", Toast.LENGTH_SHORT).show();
            }
        });

        GifViewFragment gifViewFragment = this;

        whatsappButton.setOnClickListener(view -> gifViewFragment.shareWhatsApp(view));
        facebookButton.setOnClickListener(view -> gifViewFragment.shareFacebook(view));
        instagramButton.setOnClickListener(view -> gifViewFragment.shareInstagram(view));
        shareButton.setOnClickListener(view -> gifViewFragment.shareSystem(view));

        loadNativeAd();

        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // RESULT_OK is set before finish so the calling screen receives it in its result
                // callback.
                setResult(RESULT_OK);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    protected void onDestroy() {
        // Cleared so that a download finishing after this point saves the file but does not share
        // it.
        shareTarget = "";
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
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
    protected void onResume() {
        // Coming back from a share app or any other screen clears the choice, so a download still
        // running when the user returns only saves, and sharing needs a new tap.
        shareTarget = "";
        super.onResume();
    }

    /**
     * The tag written here is what the download button's click listener branches on.
     */
    public void updateDownloadButton() {
        downloaded = isDownloaded();
        if (downloaded) {
            downloadButton.setImageResource(DrawableIds.downloadedIcon);
            downloadButton.setTag("downloaded");
            return;
        }
        downloadButton.setTag("Remain");
        downloadButton.setImageResource(DrawableIds.downloadIcon);
    }

    private void loadNativeAd() {
        NativeManager.getInstance().show(new NativeManager.NativeCallback() {
            @Override
            public void onAdUnavailable() {
                // The dynamic ad is shown only when the remote config flag
                // "failed_native_ads_start" is true; otherwise adContainer stays as laid out.
                if (GifQuararoApp.remoteConfig.getBoolean("failed_native_ads_start")) {
                    NativeManager.getInstance().showDynamicAd(adContainer, GifViewFragment.this);
                }
            }

            @Override
            public void onAdLoaded(@NonNull NativeAd nativeAd) {
                NativeManager.getInstance().populateNativeAd(nativeAd, adContainer,GifViewFragment.this);
            }
        }, true);
    }
}
