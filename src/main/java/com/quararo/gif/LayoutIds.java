/*
 * Maps the layout names the code reads to layout resources, with many names sharing one file, so
 * screens that look separate inflate the same layout. Editing a shared layout changes every screen
 * that uses any of its aliases, and each such screen must find the view ids it looks up in that
 * file.
 */
package com.quararo.gif;

/**
 * Layout resource ids, under the names the code reads.
 */
public final class LayoutIds {
    public static final int activity_splash = R.layout.activity_splash;
    /**
     * The GIF and image viewers inflate the same activity_media_viewer layout.
     */
    public static final int activityGifView = R.layout.activity_media_viewer;
    public static final int activityImageView = R.layout.activity_media_viewer;
    /**
     * Both related-items screens share activity_saved_viewer.
     */
    public static final int activityRelatedImages = R.layout.activity_saved_viewer;
    public static final int activity_related_downloaded_gif = R.layout.activity_saved_viewer;
    /**
     * Three names point at item_pager, so GIF pager pages and related GIF items use one layout.
     */
    public static final int itemGifPager = R.layout.item_pager;
    public static final int pagerItem = R.layout.item_pager;
    public static final int item_related_gif = R.layout.item_pager;
    public static final int activityDownloaded = R.layout.activity_downloaded;
    public static final int customTab = R.layout.custom_tab;
    /**
     * Four list screens, grid, category, downloaded and plain list, all inflate
     * fragment_grid_list.
     */
    public static final int fragment_grid_list = R.layout.fragment_grid_list;
    public static final int fragment_category = R.layout.fragment_grid_list;
    public static final int fragment_downloaded = R.layout.fragment_grid_list;
    public static final int fragmentList = R.layout.fragment_grid_list;
    public static final int item_gif = R.layout.item_gif;
    public static final int item_downloaded_image = R.layout.item_downloaded_image;
    public static final int itemDownloaded = R.layout.item_downloaded;
    public static final int item_category = R.layout.item_category;
    public static final int itemCategory = R.layout.item_category;
    public static final int fragmentStickers = R.layout.fragment_stickers;
    public static final int itemSticker = R.layout.item_sticker_pack;
    public static final int itemNativeAd = R.layout.item_native_ad;
    public static final int itemDynamicAd = R.layout.item_dynamic_ad;
    public static final int activity_download_sticker = R.layout.activity_download_sticker;
    public static final int item_sticker = R.layout.item_sticker;
    public static final int activity_download_wallpaper_view = R.layout.activity_download_wallpaper_view;
    /**
     * fragment_gif_view_pager_item and wallpaperPage both resolve to wallpaper_page.
     */
    public static final int fragment_gif_view_pager_item = R.layout.wallpaper_page;
    public static final int wallpaperViewer = R.layout.wallpaper_viewer;
    public static final int wallpaperPage = R.layout.wallpaper_page;
    public static final int toastLayout = R.layout.toast_layout;
    public static final int progressLayout = R.layout.progress_layout;

    private LayoutIds() {
    }
}
