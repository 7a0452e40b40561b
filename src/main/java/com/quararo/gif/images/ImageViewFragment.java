/*
 * Shows a swipeable set of GIFs passed in by the launching intent and lets the user save the
 * current one or send it to another app. Saving and sharing follow one path. A click records the
 * wanted action in pendingAction and, if the current page's file is not yet in the images folder,
 * starts a Glide download. The download listener later calls onDownloadComplete on the UI thread,
 * which saves the file and, unless the action was a plain download, runs shareToApp. Whether the
 * current page is saved is re-checked on each page change and after each save; that check drives
 * the download button's icon and tag and the downloaded flag.
 */
package com.quararo.gif.images;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.quararo.gif.DrawableIds;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.quararo.gif.utils.Category;
import com.google.android.gms.ads.nativead.NativeAd;

import ads.NativeManager;

import app.torvinia.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class ImageViewFragment extends AppCompatActivity {

    /**
     * Category items from the intent's "Data" extra; pager page i shows item i.
     */
    private ArrayList categories;
    private LinearLayout adContainer;
    private ViewPager viewPager;
    private ImageView downloadButton;
    /**
     * Set by updateDownloadButton for the current page; shareTo reads it to decide whether a
     * download is needed first.
     */
    private boolean downloaded = false;
    /**
     * Assigned only when checkDownloaded finds the file, so after a failed check it still holds an
     * earlier page's file.
     */
    private File downloadedFile;
    private String title = "";
    /**
     * Action waiting on a download: a target package name, "share", "download", or "" for none;
     * cleared on page change and in onDestroy.
     */
    private String pendingAction = "";
    private OnBackPressedCallback backCallback;
    private int screenHeight = 0;

    /**
     * Downloads the URL with preload(), so there is no view target. The listener records the URL's
     * extension without the dot (e.g. "gif" for ".../cat.gif") and the page index current at call
     * time.
     */
    private void loadImage(String str) {
        Glide.with(this).download(str).listener(new ImageLoadListener(this, MimeTypeMap.getFileExtensionFromUrl(str), this.viewPager.getCurrentItem())).preload();
    }

    /**
     * A loaded native ad is rendered into adContainer; when none is available, showDynamicAd fills
     * the container only if the remote config flag "failed_native_ads_start" is true.
     */
    private void loadNativeAd() {
        NativeManager.getInstance().show(new NativeManager.NativeCallback() {
            @Override
            public void onAdUnavailable() {
                if (GifQuararoApp.remoteConfig.getBoolean("failed_native_ads_start")) {
                    NativeManager.getInstance().showDynamicAd(ImageViewFragment.this.adContainer, ImageViewFragment.this);
                }
            }

            @Override
            public void onAdLoaded(NativeAd nativeAd) {
                NativeManager.getInstance().populateNativeAd(nativeAd, ImageViewFragment.this.adContainer, ImageViewFragment.this);
            }
        }, true);
    }

    /**
     * The target is stored before branching because shareToApp and onDownloadComplete both read
     * it; a saved page is shared at once, otherwise sharing waits for the download to finish.
     */
    private void shareTo(String target) {
        this.pendingAction = target;
        if (this.downloaded) {
            shareToApp();
        } else {
            loadImage(((Category) this.categories.get(this.viewPager.getCurrentItem())).getUrl());
        }
    }

    /**
     * Runs on the UI thread via SaveImageRunnable. The save name is built from the category id and
     * title of the page index captured at request time, not the current page. Example: a download
     * started on page 2 with id "7" and title "Cats" is saved for item 2 even if the user has
     * since swiped to page 3.
     */
    final void onDownloadComplete(File file, String extension, int position) {
        Uri savedUri = MediaUtils.saveFileToImagesDir(this, file, ((Category) this.categories.get(position)).getId() + this.title, extension);
        // Asks the media scanner to index the saved URI so the new file shows up for other apps.
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(savedUri);
        sendBroadcast(intent);
        Toast.makeText(this, getString(ErrorStrings.imageSaved), Toast.LENGTH_SHORT).show();
        // Re-checks the current page, which sets downloadedFile before shareToApp reads it below.
        updateDownloadButton();
        // After a swipe, onPageSelected has reset pendingAction to "", so shareToApp falls to its
        // default branch and sends nothing.
        if (!this.pendingAction.equals("download")) {
            shareToApp();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activityImageView);
        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        // Throws at once if the toolbar did not install an action bar, rather than failing on the
        // calls below.
        Objects.requireNonNull(getSupportActionBar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // -1 as an ARGB int is opaque white.
        toolbar.setTitleTextColor(-1);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenHeight = displayMetrics.heightPixels;
        this.viewPager = (ViewPager) findViewById(IdRes.viewPager);
        this.adContainer = (LinearLayout) findViewById(IdRes.nativeAdContainer);
        // The intent must carry "title", a serializable ArrayList of Category under "Data", and
        // "position"; getExtras() is null when there are no extras, which makes the next line
        // throw.
        Bundle extras = getIntent().getExtras();
        this.title = extras.getString("title");
        getSupportActionBar().setTitle(this.title);
        this.categories = (ArrayList) extras.getSerializable("Data");
        this.viewPager.setAdapter(new ImagePagerAdapter(getApplicationContext(), this.categories));
        // Set after the adapter is attached so the pager knows its page count.
        this.viewPager.setCurrentItem(extras.getInt("position"));
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Dropping the pending action stops a download started on the previous page from
                // being shared when it lands; the button is then refreshed for the new page.
                ImageViewFragment.this.pendingAction = "";
                ImageViewFragment.this.updateDownloadButton();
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
        this.downloadButton = (ImageView) findViewById(IdRes.downloadButton);
        // Sets the starting page's button state; it must run after downloadButton is assigned.
        updateDownloadButton();
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag written by updateDownloadButton picks the branch: "downloaded" opens the
                // saved file in a viewer, and any other tag ("Remain") starts a download.
                if (ImageViewFragment.this.downloadButton.getTag().equals("downloaded")) {
                    try {
                        // The read-grant flag lets the viewer open the URI; any failure, including
                        // no app for VIEW, shows an error toast.
                        Uri savedUri = MediaUtils.getFileUri(ImageViewFragment.this.getApplicationContext(), ImageViewFragment.this.downloadedFile);
                        Intent intent = new Intent("android.intent.action.VIEW", savedUri);
                        intent.setDataAndType(savedUri, "image/gif");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ImageViewFragment.this.startActivity(intent);
                    } catch (Exception unused) {
                        Toast.makeText(ImageViewFragment.this, ImageViewFragment.this.getString(ErrorStrings.errorOccurred), Toast.LENGTH_LONG).show();
                    }
                } else if (GifQuararoApp.storagePermissionGranted) {
                    ImageViewFragment.this.pendingAction = "download";
                    ImageViewFragment.this.loadImage(((Category) ImageViewFragment.this.categories.get(ImageViewFragment.this.viewPager.getCurrentItem())).getUrl());
                } else {
                    Toast.makeText(ImageViewFragment.this.getApplicationContext(), "Please give a permission", Toast.LENGTH_SHORT).show();
                }
            }
        });
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each share button passes a fixed target that shareToApp matches exactly.
                ImageViewFragment.this.shareTo("com.whatsapp");
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageViewFragment.this.shareTo("com.facebook.katana");
            }
        });
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageViewFragment.this.shareTo("com.instagram.android");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "share" opens the system chooser instead of a fixed app.
                ImageViewFragment.this.shareTo("share");
            }
        });
        loadNativeAd();
        // Back sets RESULT_OK before finishing, while the toolbar Up item finishes without setting
        // a result, leaving the default RESULT_CANCELED.
        this.backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ImageViewFragment.this.setResult(RESULT_OK);
                ImageViewFragment.this.finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, this.backCallback);
    }

    /**
     * Builds the expected saved path as images dir + category id + title + "." + URL extension;
     * e.g. id "7", title "Cats" and ".../x.gif" give "7Cats.gif".
     */
    private boolean checkDownloaded() {
        File file = new File(MediaUtils.getImagesDir(), ((Category) this.categories.get(this.viewPager.getCurrentItem())).getId() + this.title + "." + MimeTypeMap.getFileExtensionFromUrl(((Category) this.categories.get(this.viewPager.getCurrentItem())).getUrl()));
        if (!file.exists()) {
            return false;
        }
        this.downloadedFile = file;
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDestroy() {
        // A download that lands after this still saves, but with pendingAction "" it shares
        // nothing.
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
    protected void onResume() {
        super.onResume();
    }

    // Sends the downloaded GIF to the app selected by pendingAction, or to a chooser for "share".
    public void shareToApp() {
        String str = this.pendingAction;
        // Each branch sends a SEND intent of type image/gif with the saved file's URI as the
        // stream. setPackage limits delivery to one app, so if that app is not installed
        // startActivity throws and the catch shows an error toast.
        switch (str) {
            case "com.instagram.android":
                try {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/gif");
                    intent.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), this.downloadedFile));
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
                    intent2.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), this.downloadedFile));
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
                    intent3.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), this.downloadedFile));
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
                    intent4.putExtra("android.intent.extra.STREAM", MediaUtils.getFileUri(getApplicationContext(), this.downloadedFile));
                    startActivity(Intent.createChooser(intent4, "Share Images"));
                    return;
                } catch (Exception unused) {
                    Toast.makeText(this, getString(ErrorStrings.errorOccurred), Toast.LENGTH_LONG).show();
                    return;
                }
            // "" and "download" land here and send nothing.
            default:
                return;
        }
    }

    /**
     * One existence check on the current page's expected file sets the downloaded flag, the button
     * icon and the tag read by the click handler.
     */
    public void updateDownloadButton() {
        boolean checkDownloaded = checkDownloaded();
        this.downloaded = checkDownloaded;
        if (checkDownloaded) {
            this.downloadButton.setImageResource(DrawableIds.downloadedIcon);
            this.downloadButton.setTag("downloaded");
            return;
        }
        this.downloadButton.setTag("Remain");
        this.downloadButton.setImageResource(DrawableIds.downloadIcon);
    }

    /**
     * Pager adapter over the Category list; each page is an inflated pagerItem view whose image
     * Glide loads from the item's URL.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        ArrayList items;

        private ImagePagerAdapter(Context context, ArrayList items) {
            this.items = items;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the pagerItem layout's root to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getCount() {
            // Uses the same list the activity indexes, so page i and categories.get(i) always
            // agree.
            return this.items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View viewItem = LayoutInflater.from(container.getContext()).inflate(LayoutIds.pagerItem, container, false);
            ImageView imageView = viewItem.findViewById(IdRes.pagerImage);
            // Both listener callbacks return false, so Glide displays the image or handles the
            // failure as usual; MediaUtils.createSettings() is applied to each request.
            Glide.with(ImageViewFragment.this).load(((Category) this.items.get(position)).getUrl()).listener(new com.bumptech.glide.request.RequestListener() {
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
            // The inflated view is added to the container and returned as the page key, which
            // isViewFromObject matches by identity.
            container.addView(viewItem);
            return viewItem;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
