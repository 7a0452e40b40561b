/*
 * Maps many message names to a smaller set of string resources, so several constants alias one
 * text and editing that resource changes every message that uses it. Only the ids live here; the
 * text itself comes from the string resources.
 */
package com.quararo.gif;

/**
 * String resource ids of messages and labels, under the names the code reads.
 */
public final class ErrorStrings {
    /**
     * no_internet, noConnection and connection_error all resolve to the same no_internet string.
     */
    public static final int no_internet = R.string.no_internet;
    public static final int noConnection = R.string.no_internet;
    public static final int connection_error = R.string.no_internet;
    public static final int update_title = R.string.update_title;
    public static final int update_now = R.string.update_now;
    /**
     * update_cancel uses the shared cancel string, not an update-specific one.
     */
    public static final int update_cancel = R.string.cancel;
    public static final int cannotOpenLink = R.string.cannot_open_link;
    public static final int fail_to_open_link = R.string.cannot_open_link;
    public static final int extracting_data = R.string.extracting_data;
    public static final int notificationTitle = R.string.notification_title;
    public static final int share_failed = R.string.share_failed;
    public static final int actionFailed = R.string.share_failed;
    public static final int imageSaved = R.string.image_saved;
    /**
     * errorOccurred, errorMessage and somethingWentWrong show the same text.
     */
    public static final int errorOccurred = R.string.error_occurred;
    public static final int errorMessage = R.string.error_occurred;
    public static final int somethingWentWrong = R.string.error_occurred;
    public static final int loadFailed = R.string.load_failed;
    /**
     * stickerActionText and action_download are the same download label.
     */
    public static final int stickerActionText = R.string.action_download;
    public static final int action_download = R.string.action_download;
    public static final int action_add_to_whatsapp = R.string.action_add_to_whatsapp;
    public static final int whatsapp_not_installed = R.string.whatsapp_not_installed;
    public static final int loading_ad = R.string.loading_ad;
    public static final int loadingAd = R.string.loading_ad;
    /**
     * A failed ad load shows the same ad_not_available text as adNotAvailable.
     */
    public static final int ad_load_failed = R.string.ad_not_available;
    public static final int adNotAvailable = R.string.ad_not_available;
    public static final int extract_failed = R.string.extract_failed;
    public static final int download_path_missing = R.string.download_path_missing;
    /**
     * Each wallpaper outcome has two names below, lock set, home set, failed and unsupported, and
     * each pair shares one resource.
     */
    public static final int lockWallpaperSet = R.string.lock_wallpaper_set;
    public static final int lockScreenWallpaperSet = R.string.lock_wallpaper_set;
    public static final int homeWallpaperSet = R.string.home_wallpaper_set;
    public static final int wallpaperSet = R.string.home_wallpaper_set;
    public static final int wallpaperFailed = R.string.wallpaper_failed;
    public static final int wallpaperNotSet = R.string.wallpaper_failed;
    public static final int lockWallpaperUnsupported = R.string.lock_wallpaper_unsupported;
    public static final int lockScreenNotSupported = R.string.lock_wallpaper_unsupported;

    private ErrorStrings() {
    }
}
