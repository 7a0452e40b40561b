/*
 * Shows one sticker pack, passed in the launching intent as a serialized StickerModel, with a
 * preview image, a banner ad and one action button, and adds the pack to the messaging app whose
 * package com.whatsapp is checked below. The button goes straight to loadOrDownloadPack, or, when
 * sheetMode is 1, opens a bottom sheet whose rewarded ad leads there once a reward is earned. The
 * chain runs downloadZip, extractZip, onExtractResult and loadStickersFromDir, which calls
 * createStickerPack and generateTrayIcon; the icon load then calls saveTrayIcon, which sends the
 * enable intent. Everything lives under the app files directory in stickers_asset: the zip as
 * <packId>.zip, the stickers in <packId>/ and the tray icon in <packId>/try/. The built pack is
 * stored with Paper and kept in the static stickerPacks list.
 */
package com.quararo.gif.stickers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.quararo.gif.DimenIds;
import com.quararo.gif.DrawableIds;
import com.quararo.gif.ErrorStrings;
import com.quararo.gif.GifQuararoApp;
import com.quararo.gif.IdRes;
import com.quararo.gif.LayoutIds;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hzy.libp7zip.P7ZipApi;

import ads.InterstitialManager;
import ads.RewardedManager;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import io.paperdb.Paper;
import app.torvinia.MediaUtils;
import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityDownloadSticker extends AppCompatActivity {

    /**
     * Set by generateTrayIcon to <files>/stickers_asset and read by saveTrayIcon, both for the
     * icon folder and for the isWithin bound, so saveTrayIcon depends on generateTrayIcon having
     * run first; being static, it is shared by every instance.
     */
    public static String stickersAssetDir;
    /**
     * Static, so it outlives the activity; createStickerPack clears it and stores just the current
     * pack before writing it to Paper under sticker_packs.
     */
    public static ArrayList stickerPacks = new ArrayList<>();
    /**
     * Absolute paths of the pack's sticker files, filled by loadStickersFromDir; createStickerPack
     * turns each into a Sticker named by its file name.
     */
    private ArrayList stickerPaths = new ArrayList<>();
    private String appFilesDir = "";
    private TextView titleView;
    private StickerModel stickerModel;
    private ImageView thumbnailView;
    private TextView sizeView;
    private LinearLayout actionButton;
    private TextView statusText;
    private ImageView badgeView;
    private ProgressBar progressBar;
    private RecyclerView stickerGrid;
    private int screenWidth;
    private ScrollView previewScroll;
    private FrameLayout adContainer;
    private AdView adView;
    private String stickersDir;
    /**
     * Working list for createStickerPack; loadStickersFromDir must create it first, and it is
     * emptied again once Paper holds the copy.
     */
    private List stickers;
    private List emojis;
    /**
     * Each createStickerPack call appends another entry, while only index 0 is ever read, so the
     * first pack built in this activity is the one used.
     */
    private ArrayList stickerPackList = new ArrayList<>();
    private String packId;
    private BottomSheetBehavior sheetBehavior;
    private LinearLayout bottomSheet;
    private boolean adRequested = false;
    /**
     * Set by the reward listener and never reset in this class, so once a reward is earned every
     * later ad dismissal proceeds to loadOrDownloadPack.
     */
    private boolean rewardEarned = false;
    /**
     * zipPath is <files>/stickers_asset/<packId>.zip, and whether that file exists alone decides
     * if a tap downloads again or goes straight to loading the stickers.
     */
    private String zipUrl, zipPath;
    private String[] filePaths;
    private OnBackPressedCallback backCallback;
    /**
     * Copied from the model in onCreate; the string "1", with animations enabled app-wide, makes
     * the grid play stickers through Fresco, and the value is passed to the StickerPack unchanged.
     */
    private String animatedFlag = "0";
    private int sheetMode = 0; // 0 = download, 1 = watch ad

    /**
     * Sends the enable intent for the first built pack, taking the pack id from StickerPack's
     * static identifier and a fixed provider authority. Does nothing if createStickerPack has not
     * added a pack; if no activity handles the action, a toast shows the error instead.
     */
    private void enableStickerPack() {
        if (stickerPackList.size() > 0) {
            StickerPack stickerPack = (StickerPack) stickerPackList.get(0);
            if (stickerPack != null) {
                Intent intent = new Intent();
                intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
                intent.putExtra("sticker_pack_id", StickerPack.identifier);
                intent.putExtra("sticker_pack_authority", "com.quararo.gif.provider.StickerContentProvider");
                intent.putExtra("sticker_pack_name", stickerPack.name);
                try {
                    startActivityForResult(intent, 200);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "error" + e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.d("ERROR", String.valueOf(e));
                }
            } else {
                Log.d("TTT", "stickerPack is null...");
            }
        }
    }

    /**
     * A zip already on disk is taken to mean the pack was extracted before, so loading skips both
     * download and extraction; otherwise the whole download chain starts.
     */
    private void loadOrDownloadPack() {
        if (new File(zipPath).exists()) {
            loadStickersFromDir();
        } else {
            downloadZip(zipUrl, zipPath);
        }
    }

    /**
     * Returns true when the package manager knows the package; on NameNotFoundException it also
     * shows the not-installed toast, so callers need not show their own.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, ErrorStrings.whatsapp_not_installed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Hands the rewarded flow to RewardedManager: a progress dialog covers loading, it closes on
     * failure or once the ad is ready, and the pack is loaded only after the ad is dismissed with
     * a reward.
     */
    private void showRewardedAd() {
        RewardedManager.getInstance().show(this, new RewardedManager.RewardedCallback() {
            @Override
            public void onAdLoading() {
                MediaUtils.showProgressDialog(ActivityDownloadSticker.this, 3);
                MediaUtils.updateDialogMessage(getResources().getString(ErrorStrings.loading_ad));
            }

            @Override
            public void onAdDismissed(boolean rewarded) {
                // Either the listener's flag or the manager's own report counts; with neither,
                // dismissing the ad leaves the pack untouched.
                if (rewardEarned || rewarded) {
                    loadOrDownloadPack();
                }
            }

            @Override
            public void onLoadFailed(boolean showMessage) {
                MediaUtils.dismissProgressDialog();
                if (showMessage) {
                    MediaUtils.showToast(ActivityDownloadSticker.this, getResources().getString(ErrorStrings.ad_load_failed));
                }
            }

            @Override
            public void onAdReady(RewardedAd rewardedAd) {
                MediaUtils.dismissProgressDialog();
                // The reward callback only records the reward; loading waits for onAdDismissed, so
                // the pack work starts after the ad has closed.
                rewardedAd.show(ActivityDownloadSticker.this, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        rewardEarned = true;
                    }
                });
            }
        });
    }

    private void setupHeader() {
        // The badge shows only for packs with isads 1, the same field onCreate copies into
        // sheetMode; the label starts as download, and showStickerGrid may change it.
        if (stickerModel.getIsads() == 1) {
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
        statusText.setText(ErrorStrings.action_download);
        badgeView.setImageResource(DrawableIds.ad_badge);
    }

    /**
     * The adaptive banner takes the width in dp, so pixels are divided by density: 1080 px at
     * density 2.75 gives 392.7, passed on as 392.
     */
    private AdSize getBannerAdSize() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        float width = displayMetrics.widthPixels / displayMetrics.density;
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) width);
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved before the check.
     * The separator appended to the base keeps sibling names out: with base /files/stickers_asset,
     * /files/stickers_asset2/a.zip is rejected, and so is the base directory itself. Any
     * IOException while resolving counts as outside.
     */
    private static boolean isWithin(String baseDir, File target) {
        try {
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps what follows the last '/' up to any '?', then turns '%2F' and '%20' into '_':
     * .../o/packs%2Ficon.webp?alt=media becomes packs_icon.webp, and /x/stickers_asset/7/3.webp
     * becomes 3.webp. A string with no '/' does not match and only gets the replacements.
     */
    private static String fileNameOf(String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1").replace("%2F", "_").replace("%20", "_");
    }

    /**
     * Hides the sheet first, then starts the rewarded flow; loading the pack waits for that flow's
     * dismissal callback.
     */
    private void onWatchAdClick(View view) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        showRewardedAd();
    }

    /**
     * A tap on the sheet's own background hides it, just as the close icon does.
     */
    private void onBackgroundClick(View view) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onCloseClick(View view) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Builds a fresh AdView whose unit id comes from the remote config key banner; the container
     * is emptied first, so it holds only this view. Unit id and size are both set before loadAd,
     * and the view is kept in adView for the lifecycle calls below.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(GifQuararoApp.remoteConfig.getString("banner"));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize bannerAdSize= getBannerAdSize();
        adView.setAdSize(bannerAdSize);
        adView.loadAd(adRequest);
    }

    /**
     * As in showStickerGrid, only regular files become stickers, so the tray icon's "try" folder
     * is left out. Nothing happens if the directory is missing or cannot be listed.
     */
    private void loadStickersFromDir() {
        File file = new File(appFilesDir + "stickers_asset/" + packId);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles(File::isFile);
            if (listFiles != null) {
                // filePaths follows the order listFiles returns, which java.io.File does not
                // define, so sticker order depends on the file system.
                filePaths = new String[listFiles.length];
                for (int i = 0; i < listFiles.length; i++) {
                    filePaths[i] = listFiles[i].getAbsolutePath();
                }
                stickerPaths = new ArrayList(Arrays.asList(filePaths));
                stickers = new ArrayList();
                // createStickerPack must run first: it fills stickerPackList, which
                // enableStickerPack reads once generateTrayIcon's image load has saved the tray
                // icon.
                createStickerPack();
                generateTrayIcon();
            }
        }
    }

    /**
     * Native 7-Zip is used when the library loaded; otherwise zip4j's ZipFile runs on a
     * worker thread. On that thread, success posts result 0 and a failure (printed) posts 1 back
     * to the UI thread, so onExtractResult shows the failure toast.
     */
    private void extractZip(final String tempPath, final String outputDir) {
        // p7zipLoaded is set in onCreate from tryLoadLibrary; on this branch the native call runs
        // on the calling thread, the UI thread when reached from the download's completed
        // callback.
        if (GifQuararoApp.p7zipLoaded) {
            extractWith7Zip(MediaUtils.buildExtractCommand(tempPath, outputDir));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // extractAll writes every entry under outputDir, which is stickers_asset,
                        // so the archive itself must hold the <packId> folder that
                        // loadStickersFromDir and showStickerGrid read.
                        new ZipFile(tempPath).extractAll(outputDir);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onExtractResult(0);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> onExtractResult(1));
                    }
                }
            }).start();
        }
    }

    /**
     * The command's return code is passed on unchanged, so 0 means success to onExtractResult and
     * any other code shows the failure toast.
     */
    private void extractWith7Zip(String command) {
        onExtractResult(P7ZipApi.executeCommand(command));
    }

    private void scanMediaFile(Uri uri) {
        // Broadcasts a media-scanner request for the saved copy so gallery apps can list it;
        // nothing waits for a reply.
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(uri);
        sendBroadcast(intent);
    }

    /**
     * Chooses between the sticker grid and the preview. When <packId> exists and can be listed,
     * its regular files fill a three-column grid, sheetMode drops to 0 and the label changes to
     * add mode, so later taps skip the ad sheet; otherwise the preview scroll shows and the
     * model's url is loaded into the thumbnail.
     */
    private void showStickerGrid() {
        File dir = new File(appFilesDir + "stickers_asset/" + packId);
        if (dir.isDirectory()) {
            // screenWidth must be set before the adapter is built, because StickerAdapter's
            // constructor sizes its cells from it.
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                ArrayList<String> arrayList = new ArrayList<>();
                for (int i = 0; i < listFiles.length; i++) {
                    if (listFiles[i].isFile()) {
                        arrayList.add(listFiles[i].getAbsolutePath());
                    }
                }
                // Even an empty list shows the grid, so an existing but empty folder also switches
                // the button to add mode.
                stickerGrid.setAdapter(new StickerAdapter(arrayList));
                stickerGrid.setVisibility(View.VISIBLE);
                previewScroll.setVisibility(View.GONE);
                sheetMode = 0;
                statusText.setText(ErrorStrings.action_add_to_whatsapp);
                return;
            }
            stickerGrid.setVisibility(View.GONE);
            previewScroll.setVisibility(View.VISIBLE);
        } else {
            stickerGrid.setVisibility(View.GONE);
            previewScroll.setVisibility(View.VISIBLE);
        }
        // Returning false from both callbacks lets Glide finish as usual; the listener only hides
        // the progress bar, whether the image arrives or fails.
        Glide.with(getApplicationContext()).load(stickerModel.getUrl()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnailView);
    }

    /**
     * Grid adapter over absolute file paths; each cell is a square sized from screenWidth, and
     * tapping a cell shares that sticker.
     */
    private class StickerAdapter extends RecyclerView.Adapter {
        private final int itemViewType;
        private final List paths;
        private int itemSize;

        private StickerAdapter(ArrayList items) {
            itemViewType = 0;
            paths = items;
            // A third of the screen width, floored by integer division, minus the item margin:
            // 1080 px wide with an 8 px margin gives 360 - 8 = 352 px per side.
            itemSize = Math.round((screenWidth / 3) - ((int) getResources().getDimension(DimenIds.grid_item_margin)));
        }

        public int getItemCount() {
            return paths.size();
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof StickerHolder) {
                if (!animatedFlag.equals("1") || !GifQuararoApp.animationsEnabled) {
                    ((StickerHolder) viewHolder).imageView.setImageURI("file://" + ((String) paths.get(position)));
                    return;
                }
                ((StickerHolder) viewHolder).imageView.setController(((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setUri("file://" + ((String) paths.get(position))).setAutoPlayAnimations(true)).build());
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView adds the item view itself.
            return new StickerHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.item_sticker, viewGroup, false));
        }

        private class StickerHolder extends RecyclerView.ViewHolder {
            private final SimpleDraweeView imageView;
            private CardView cardView;

            private StickerHolder(View view) {
                super(view);
                imageView = view.findViewById(IdRes.sticker_image);
                cardView = view.findViewById(IdRes.sticker_card);

                // Height and width are both forced to itemSize so every cell is square;
                // requestLayout applies the changed params.
                cardView.getLayoutParams().height = itemSize;
                cardView.getLayoutParams().width = itemSize;
                cardView.requestLayout();
                imageView.setOnClickListener(view1 -> onImageClick(view1));
            }

            private void onImageClick(View view) {
                // getAdapterPosition looks up the holder's position at click time, not the
                // position it had when bound.
                shareSticker((String) paths.get(getAdapterPosition()));
            }
        }
    }

    /**
     * Copies the sticker into the gallery through MediaUtils, passes the returned URI to the media
     * scanner, and opens a chooser to send it as image/webp with read permission granted on that
     * URI. Any exception, a failed copy included, ends in the share-failed toast.
     */
    private void shareSticker(String path) {
        try {
            Uri uri = MediaUtils.saveImageToGallery(this, new File(path));
            scanMediaFile(uri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/webp");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Webp");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(intent, "Email:"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(ErrorStrings.share_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Listeners are set again on every call, replacing the earlier ones, before the sheet expands;
     * the watch-ad button hides the sheet and starts the rewarded ad, while the close icon and a
     * tap on the sheet only hide it.
     */
    private void expandSheet() {
        ImageView imageView = bottomSheet.findViewById(IdRes.close_button);
        LinearLayout linearLayout = bottomSheet.findViewById(IdRes.watch_ad_button);
        ActivityDownloadSticker sticker = this;
        linearLayout.setOnClickListener((view -> sticker.onWatchAdClick(view)));
        bottomSheet.setOnClickListener((view -> sticker.onBackgroundClick(view)));
        imageView.setOnClickListener((view -> sticker.onCloseClick(view)));
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Result 0 first refreshes the screen from the extracted folder, then goes on to loading: on
     * Android 10 (Q) and later with no package check, below it only when com.whatsapp is
     * installed. The zip was just downloaded, so the exists branch is the usual one, and
     * downloadZip runs only if the file has gone. Any other result closes the dialog and shows the
     * extract-failed toast.
     */
    private void onExtractResult(int result) {
        Toast toast;
        if (result == 0) {
            showStickerGrid();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (new File(zipPath).exists()) {
                    loadStickersFromDir();
                    return;
                } else {
                    downloadZip(zipUrl, zipPath);
                    return;
                }
            } else if (isPackageInstalled("com.whatsapp")) {
                if (new File(zipPath).exists()) {
                    loadStickersFromDir();
                    return;
                } else {
                    downloadZip(zipUrl, zipPath);
                    return;
                }
            } else {
                // isPackageInstalled has already shown the "not installed" toast.
                MediaUtils.dismissProgressDialog();
                return;
            }
        } else {
            MediaUtils.dismissProgressDialog();
            toast = Toast.makeText(getApplicationContext(), ErrorStrings.extract_failed, Toast.LENGTH_LONG);
        }
        // Reached only from the failure branch, since every success path returns earlier.
        toast.show();
    }

    /**
     * Sets the static stickersAssetDir that saveTrayIcon relies on, then loads the model's icon as
     * a 96x96 bitmap with preload(), which needs no view. It loads nothing once the activity is
     * destroyed, since Glide.with rejects destroyed activities; a failed load is swallowed, so
     * neither saveTrayIcon nor the enable intent happens.
     */
    public void generateTrayIcon() {
        stickersAssetDir = appFilesDir + "stickers_asset";
        if (!isDestroyed()) {
            Glide.with(this).asBitmap().apply(new RequestOptions().override(96, 96)).load(stickerModel.getIcon()).addListener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(final Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Center the loaded icon on a transparent 96x96 canvas
                            Bitmap createBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                            Matrix matrix = new Matrix();
                            Canvas canvas = new Canvas(createBitmap);
                            canvas.drawColor(0);
                            // Integer offsets center the bitmap: a 96x64 result gives (48 - 48, 48
                            // - 32) = (0, 16), leaving 16 empty rows above and below it.
                            matrix.postTranslate((float) ((canvas.getWidth() / 2) - (bitmap.getWidth() / 2)), (float) ((canvas.getHeight() / 2) - (bitmap.getHeight() / 2)));
                            canvas.drawBitmap(bitmap, matrix, null);
                            // saveTrayIcon swaps .webp for .png, so the saved name matches the
                            // tray file name createStickerPack gave the StickerPack.
                            saveTrayIcon(createBitmap, ActivityDownloadSticker.fileNameOf(fileNameOf(stickerModel.getIcon())));
                        }
                    });
                    return false;
                }
            }).preload();
        }
    }

    /**
     * Builds the StickerPack for packId from the model and stickerPaths, stores its stickers under
     * packId and the pack list under sticker_packs with Paper, and leaves the pack as
     * stickerPackList's first entry for enableStickerPack. It closes the progress dialog first;
     * any exception is printed and swallowed, keeping whatever was stored or added before it.
     */
    public void createStickerPack() {
        MediaUtils.dismissProgressDialog();
        try {
            // The tray icon name is the icon URL's file name with .png in place of .webp, the name
            // saveTrayIcon later writes under the try folder.
            stickerPackList.add(new StickerPack(packId, stickerModel.getName(), "Wallpaper", fileNameOf(stickerModel.getIcon().replace(".webp", ".png")), "publisher@mail.example", "", "", "", animatedFlag));
            for (int i = 0; i < stickerPaths.size(); i++) {
                // Each Sticker is named only by its file name and shares the single emojis list
                // built in onCreate.
                stickers.add(new Sticker(fileNameOf((String) stickerPaths.get(i)), emojis));
            }
            // Written and read back under the same packId key; String.valueOf on the read changes
            // nothing, because packId is already a String.
            Paper.book().write(packId, stickers);
            ((StickerPack) stickerPackList.get(0)).setAndroidPlayStoreLink("https://play.google.com/store?hl=en");
            ((StickerPack) stickerPackList.get(0)).setStickers(Paper.book().read(String.valueOf(packId), new ArrayList()));
            // stickers is cleared after the stored copy has been read back, so the pack keeps the
            // list returned by Paper.
            stickers.clear();
            // stickerPacks is static, so clearing it drops any pack from an earlier activity
            // before this one is saved as the only entry.
            stickerPacks.clear();
            stickerPacks.add(stickerPackList.get(0));
            Paper.book().write("sticker_packs", stickerPacks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadZip(String url, final String path) {
        // Downloads only when the path is non-null and inside stickersDir; otherwise the
        // missing-path toast shows and nothing starts. The progress dialog opened here closes on
        // error or on completion.
        if (path != null && isWithin(stickersDir, new File(path))) {
            MediaUtils.showProgressDialog(this, 1);
            // setPath with false makes path the output file itself rather than a folder; progress
            // is reported at most 300 times, with speed updates at least 400 ms apart.
            FileDownloader.getImpl().create(url)
                    .setPath(path, false)
                    .setCallbackProgressTimes(300)
                    .setMinIntervalUpdateSpeed(400)
                    .setListener(new FileDownloadSampleListener() {

                        // blockComplete, connected, paused and pending only call super and add no
                        // behavior.
                        @Override
                        protected void blockComplete(BaseDownloadTask downloadTask) {
                            super.blockComplete(downloadTask);
                        }

                        @Override
                        protected void connected(BaseDownloadTask downloadTask, String message, boolean resumed, int soFar, int total) {
                            super.connected(downloadTask, message, resumed, soFar, total);
                        }

                        @Override
                        protected void error(BaseDownloadTask downloadTask, Throwable error) {
                            super.error(downloadTask, error);
                            // The error message goes straight into a toast and the dialog closes;
                            // nothing is retried here.
                            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                            MediaUtils.dismissProgressDialog();
                        }

                        @Override
                        protected void paused(BaseDownloadTask downloadTask, int soFar, int total) {
                            super.paused(downloadTask, soFar, total);
                        }

                        @Override
                        protected void pending(BaseDownloadTask downloadTask, int soFar, int total) {
                            super.pending(downloadTask, soFar, total);
                        }

                        @Override
                        protected void progress(BaseDownloadTask downloadTask, int soFar, int total) {
                            super.progress(downloadTask, soFar, total);
                            // Integer percentage, e.g. soFar 512 of total 2048 shows "25". Nothing is
                            // shown while the total is unknown.
                            if (total > 0) {
                                // The long multiply keeps large files correct: 30,000,000 bytes
                                // times 100 is 3,000,000,000, past Integer.MAX_VALUE.
                                MediaUtils.updateDialogMessage("" + ((soFar * 100L) / total));
                            }
                        }

                        @Override
                        protected void completed(BaseDownloadTask downloadTask) {
                            super.completed(downloadTask);
                            MediaUtils.dismissProgressDialog();
                            // Extraction into stickersDir starts only here, on the UI thread, once
                            // the whole zip is on disk.
                            extractZip(path, stickersDir);
                        }
                    }).start();
            return;
        }
        Toast.makeText(getApplicationContext(), ErrorStrings.download_path_missing, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the bitmap as PNG to stickersAssetDir/<packId>/try/<fileName with .png>, then sends
     * the enable intent; the isWithin check returns before any folder is made if the name would
     * leave stickersAssetDir. An existing file is deleted first so the new icon replaces it; a
     * write failure is printed and swallowed, and then no enable intent is sent.
     */
    public void saveTrayIcon(Bitmap bitmap, String fileName) {
        String dirPath = stickersAssetDir + "/" + packId;
        File file = new File(dirPath + "/try");
        File iconFile = new File(file, fileName.replace(".webp", ".png"));
        if (!isWithin(stickersAssetDir, iconFile)) {
            return;
        }
        file.mkdirs();
        if (iconFile.exists()) {
            iconFile.delete();
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(iconFile);
            // PNG is lossless, so compress ignores the quality value 40.
            bitmap.compress(Bitmap.CompressFormat.PNG, 40, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            // The enable intent goes out only after the icon file is written and closed, so the
            // tray icon is on disk when the pack is offered.
            enableStickerPack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 2024 and 2025 go to the interstitial and rewarded managers; any other result,
        // including 200 from enableStickerPack, gets only the super call.
        if (requestCode == 2024) {
            InterstitialManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 2025) {
            RewardedManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_download_sticker);
        Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(-1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ImageView view = findViewById(IdRes.preview_image);
        titleView = findViewById(IdRes.title_text);
        stickerGrid = findViewById(IdRes.sticker_grid);
        previewScroll = findViewById(IdRes.preview_scroll);
        adContainer = findViewById(IdRes.ad_container);
        thumbnailView = findViewById(IdRes.thumbnail_image);
        sizeView = findViewById(IdRes.size_text);
        actionButton = findViewById(IdRes.action_button);
        progressBar = findViewById(IdRes.progress_bar);
        statusText = findViewById(IdRes.status_text);
        badgeView = findViewById(IdRes.badge_image);
        thumbnailView.setAdjustViewBounds(true);
        bottomSheet = findViewById(IdRes.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        appFilesDir = getApplicationContext().getFilesDir() + "/";
        stickerModel = (StickerModel) getIntent().getExtras().getSerializable("KEY");
        getSupportActionBar().setTitle(stickerModel.getName());

        // One list holding a single empty string, shared by every Sticker that createStickerPack
        // builds.
        emojis = new ArrayList();
        emojis.add("");

        titleView.setText(stickerModel.getName());
        sizeView.setText(stickerModel.getSize());

        zipUrl = stickerModel.getZip();

        animatedFlag = stickerModel.getAnimated();

        packId = stickerModel.getId();
        // Only stickers_asset itself is made, with mkdir, because getFilesDir() already returns an
        // existing directory.
        File file = new File(appFilesDir + "stickers_asset/");
        if (!file.exists()) {
            file.mkdir();
        }
        // The zip, the extraction target and the folder the grid reads all sit under
        // stickers_asset: <packId>.zip, stickers_asset itself and stickers_asset/<packId>.
        zipPath = appFilesDir + "stickers_asset/" + packId + ".zip";
        stickersDir = appFilesDir + "stickers_asset";
        // The top preview shows the model's turl, and the progress bar hides whether that image
        // loads or fails.
        Glide.with(getApplicationContext()).load(stickerModel.getTurl()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(view);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sheetMode 0 loads or downloads at once; any other value opens the watch-ad sheet
                // first.
                if (sheetMode == 0) {
                    loadOrDownloadPack();
                } else {
                    expandSheet();
                }
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        stickerGrid.setLayoutManager(gridLayoutManager);
        stickerGrid.setHasFixedSize(true);
        stickerGrid.setItemAnimator(null);
        // Order matters: sheetMode takes the model's isads value here, then showStickerGrid resets
        // it to 0 if the pack folder is already on disk, so a pack extracted earlier opens without
        // the ad sheet.
        sheetMode = (int) stickerModel.getIsads();
        setupHeader();
        showStickerGrid();
        loadBannerAd();
        // Static flag read by extractZip; it is set here, before any tap can reach the extraction.
        GifQuararoApp.p7zipLoaded = MediaUtils.tryLoadLibrary("p7zip");
        // Back goes through an interstitial; the activity finishes only from onAdClosed, while the
        // other callbacks just dismiss the progress dialog.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                InterstitialManager.getInstance().show(ActivityDownloadSticker.this, new InterstitialManager.InterstitialCallback() {
                    @Override
                    public void onAdUnavailable() {
                        MediaUtils.dismissProgressDialog();
                    }

                    @Override
                    public void onAdLoading() {
                        MediaUtils.showProgressDialog(ActivityDownloadSticker.this, 3);
                    }

                    @Override
                    public void onAdReady(InterstitialAd interstitialAd) {
                        MediaUtils.dismissProgressDialog();
                    }

                    @Override
                    public void onAdClosed() {
                        MediaUtils.dismissProgressDialog();
                        finish();
                    }
                }, true, false);
            }
        };
        // Registered with this activity as lifecycle owner, so the dispatcher removes it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onDestroy() {
        // Releases the banner and closes any progress dialog MediaUtils still shows, before super.
        if (adView != null) {
            adView.destroy();
        }
        MediaUtils.dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow runs the same interstitial path as the back button instead of
        // leaving at once; super is still called afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            backCallback.handleOnBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is paused with the activity; adView is null only if loadBannerAd has not run.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the banner that onPause paused.
        if (adView != null) {
            adView.resume();
        }
    }
}
