/*
 * Serializable bean that holds a category's id, display name and URL. It has plain getters and
 * setters with no checks, so any field stays null until it is set.
 */
package com.quararo.gif.utils;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class Category implements Serializable {
    private String id;
    private String cname;
    private String url;

    public String getCname() {
        return cname;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
