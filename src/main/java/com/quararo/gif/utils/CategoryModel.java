package com.quararo.gif.utils;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * A wallpaper category from "/Wallpaper/Category": the shown name ('@' marks a premium one), the
 * cat_name its items are stored under, the thumbnail url and the sort order.
 */
@Keep
public class CategoryModel implements Serializable {
    /**
     * There are no setters, so a premium name keeps its '@' marker; screens strip it before
     * showing it.
     */
    private String name, cat_name, url;
    private long order;

    public String getCat_name() {
        return cat_name;
    }

    public String getName() {
        return name;
    }

    public long getOrder() {
        return order;
    }

    public String getUrl() {
        return url;
    }
}
