/*
 * Parcelable sticker entry that carries an image file name, its list of emojis and a size value,
 * so it can be passed through Intents and Bundles.
 */
package com.quararo.gif.stickers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class Sticker implements Parcelable {

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
    public String imageFileName;
    public List<String> emojis;
    public long size;

    /**
     * Reads the fields in the order writeToParcel writes them (name, emoji list, size), so the two
     * methods must change together.
     */
    protected Sticker(Parcel in) {
        imageFileName = in.readString();
        emojis = in.createStringArrayList();
        this.size = in.readLong();
    }

    /**
     * Leaves size at 0 until setSize is called.
     */
    public Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageFileName);
        dest.writeStringList(emojis);
        dest.writeLong(this.size);
    }
}
