/*
 * Serializable holder for the two strings img and rurl with plain getters and setters; @Keep tells
 * the code shrinker not to remove or rename it.
 */
package com.quararo.gif.ads;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class NativeDynamicModel implements Serializable{
    private String img;

    private String rurl;

    public String getImg() {
        return img;
    }

    public String getRurl() {
        return rurl;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setRurl(String rurl) {
        this.rurl = rurl;
    }
}
