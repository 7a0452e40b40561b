/*
 * Holds one sticker category (id, icon, title, image, size text and count) behind getters and
 * setters, and flattens it to a Parcel so it can travel between components. The Parcel constructor
 * and writeToParcel must handle the fields in the same order, or a received object gets values in
 * the wrong fields.
 */
package com.quararo.gif.stickers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class StickerCategoryModel implements Parcelable {

    public final static Parcelable.Creator<StickerCategoryModel> CREATOR = new Parcelable.Creator<StickerCategoryModel>() {
        @Override
        public StickerCategoryModel createFromParcel(Parcel parcel) {
            return new StickerCategoryModel(parcel);
        }

        @Override
        public StickerCategoryModel[] newArray(int size) {
            return new StickerCategoryModel[size];
        }
    };
    String cat_id;
    String icon;
    String title;
    String image;
    String size;
    long count;


    /**
     * Reads in the write order cat_id, image, icon, title, size, count, which differs from the
     * field declaration order. A new field has to go at the same spot in both this constructor and
     * writeToParcel.
     */
    public StickerCategoryModel(Parcel parcel) {
        cat_id = parcel.readString();
        image = parcel.readString();
        icon = parcel.readString();
        title = parcel.readString();
        size = parcel.readString();
        count = parcel.readLong();
    }

    /**
     * Leaves every string null and count 0 for callers that fill the object through the setters.
     */
    public StickerCategoryModel() {

    }

    public static Creator<StickerCategoryModel> getCREATOR() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor's read order; a mismatch shifts values
        // into the wrong fields.
        dest.writeString(cat_id);

        dest.writeString(image);
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeString(size);
        dest.writeLong(count);
    }

    public String getCat_id() {
        return cat_id;
    }

    public void setCat_id(String cat_id) {
        this.cat_id = cat_id;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * The text leaves out size and count.
     */
    @Override
    public String toString() {
        return "ClassPojo [ cat_id = " + cat_id + ",image=" + image + ", icon = " + icon + ", title = " + title + "]";
    }
}
