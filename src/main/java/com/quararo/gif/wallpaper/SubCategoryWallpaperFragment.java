package com.quararo.gif.wallpaper;

import android.content.Intent;

import com.quararo.gif.fragment.SubCategoryFragment;
import com.quararo.gif.utils.WallpaperCategoryModel;

import java.io.Serializable;

/**
 * The wallpapers of one category (extra "category", read from "/Wallpaper/<category>"; extra
 * "title", its shown name) in a two-column grid, a badge on those that need an ad (isads 1). A tap
 * opens WallpaperImageViewFragment on that wallpaper, with the category as "cat_value", under
 * which its unlocks are kept. Otherwise the same screen as the GIF list.
 */
public class SubCategoryWallpaperFragment extends SubCategoryFragment {
    @Override
    protected String title() {
        // The "title" extra must be present. A null extra would throw here. Every '@' is removed,
        // so a premium name like "Cats@" shows as "Cats".
        return getIntent().getStringExtra("title").replaceAll("[@]", "");
    }

    @Override
    protected String itemsPath(String category) {
        return "/Wallpaper/" + category;
    }

    @Override
    protected Class<?> viewerClass() {
        return WallpaperImageViewFragment.class;
    }

    @Override
    protected Class<? extends Serializable> itemClass() {
        return WallpaperCategoryModel.class;
    }

    @Override
    protected String thumbnailUrl(Serializable item) {
        return ((WallpaperCategoryModel) item).getTurl();
    }

    @Override
    protected boolean showsBadge(Serializable item) {
        // Calling equals on a boxed 1 gives false for a null isads without unboxing it, so an item
        // with no isads value gets no badge.
        return Long.valueOf(1).equals(((WallpaperCategoryModel) item).getIsads());
    }

    @Override
    protected void putViewerExtras(Intent intent) {
        // The viewer keys its unlocks by this value, so it must be the same category the list was
        // read from.
        intent.putExtra("cat_value", category);
    }
}
