/*
 * Gives several names to the same dimension resource, so gridSpacing equals grid_spacing,
 * pagerTopOffset equals toolbarHeight and pagerBottomOffset equals bannerHeight; changing one
 * resource changes every alias.
 */
package com.quararo.gif;

/**
 * Dimension resource ids, under the names the code reads.
 */
public final class DimenIds {
    public static final int grid_spacing = R.dimen.grid_spacing;
    public static final int gridSpacing = R.dimen.grid_spacing;
    public static final int grid_item_margin = R.dimen.grid_item_margin;
    public static final int pagerTopOffset = R.dimen.toolbar_height;
    public static final int toolbarHeight = R.dimen.toolbar_height;
    public static final int pagerBottomOffset = R.dimen.banner_height;
    public static final int bannerHeight = R.dimen.banner_height;

    private DimenIds() {
    }
}
