/*
 * Maps the drawable names the code reads to resource ids, each to its own drawable; the private
 * constructor keeps this holder of constants from being instantiated.
 */
package com.quararo.gif;

/**
 * Drawable resource ids, under the names the code reads.
 */
public final class DrawableIds {
    public static final int placeholder = R.drawable.placeholder;
    public static final int splash_image = R.drawable.splash_image;
    public static final int downloadIcon = R.drawable.ic_download;
    public static final int downloadedIcon = R.drawable.ic_downloaded;
    public static final int tabSelected = R.drawable.tab_selected;
    public static final int tabUnselected = R.drawable.tab_unselected;
    public static final int stickerBadge = R.drawable.sticker_badge;
    public static final int ad_badge = R.drawable.ad_badge;

    private DrawableIds() {
    }
}
