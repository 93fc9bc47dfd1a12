/*
 * A play-list entry that crosses Parcels as a single string, its path; the Parcel constructor
 * reads back exactly what writeToParcel writes, so any added field must be written and read in the
 * same order.
 */
package com.media.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A video of the player's play list. */
public class VideoItem implements Parcelable {
    public String path;

    public VideoItem(String path) {
        this.path = path;
    }

    protected VideoItem(Parcel in) {
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the field Parcelable looks up to rebuild single entries and arrays of them.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
