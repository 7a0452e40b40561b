/*
 * Serializable bean for one wallpaper entry: url, turl, id and a boxed Long isads. Values come
 * only through the setters, so every getter returns null until its field is set.
 */
package com.quararo.gif.utils;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class WallpaperCategoryModel implements Serializable {
    private String url, turl, id;
    private Long isads;

    public String getId() {
        return id;
    }

    public Long getIsads() {
        return isads;
    }

    public String getTurl() {
        return turl;
    }

    public String getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsads(Long isads) {
        this.isads = isads;
    }

    public void setTurl(String turl) {
        this.turl = turl;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
