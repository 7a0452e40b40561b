/*
 * Describes one sticker pack as read from the database and shown in the list, with private fields
 * behind getter and setter pairs. It implements Serializable so a whole list can be cached and a
 * single pack can be put in an Intent extra.
 */
package com.quararo.gif.stickers;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class StickerModel implements Serializable {
    private String name;
    private String url;
    private long count;
    private String icon;
    private String size;
    private String zip;
    private String id;
    /**
     * Thumbnail URL; the list also stores the value "nads" here to mark an ad placeholder row.
     */
    private String turl;
    /**
     * A value of 1 shows the badge on the pack's row.
     */
    private long isads;
    /**
     * Sort key for the pack list, in ascending order.
     */
    long order;
    /**
     * Stays "0" when the source gives no value.
     */
    String animated = "0";

    public String getAnimated() {
        return animated;
    }

    public void setAnimated(String animated) {
        this.animated = animated;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getIsads() {
        return isads;
    }

    public void setIsads(long isads) {
        this.isads = isads;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTurl() {
        return turl;
    }

    public void setTurl(String turl) {
        this.turl = turl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
