/*
 * Holds one album's fields as the API sends them, all as strings, and packs them into a Parcel and
 * back.
 */
package cn.m15.demo.wpalbum.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WpAlbum implements Parcelable {

    public String mName;
    public String mSize;
    public String mCount;
    public String mSource;
    public String mPackageName;

    public WpAlbum() {
    }

    /**
     * Reads in the same order that writeToParcel writes; changing one order without the other
     * mixes up the fields.
     */
    protected WpAlbum(Parcel in) {
        mName = in.readString();
        mSize = in.readString();
        mCount = in.readString();
        mSource = in.readString();
        mPackageName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mSize);
        dest.writeString(mCount);
        dest.writeString(mSource);
        dest.writeString(mPackageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static CREATOR by name to rebuild albums, and arrays of them, from
     * a Parcel.
     */
    public static final Creator<WpAlbum> CREATOR = new Creator<WpAlbum>() {
        @Override
        public WpAlbum createFromParcel(Parcel in) {
            return new WpAlbum(in);
        }

        @Override
        public WpAlbum[] newArray(int size) {
            return new WpAlbum[size];
        }
    };
}
