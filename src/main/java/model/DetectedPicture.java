/*
 * A Parcelable pair of strings, so these objects can travel in an Intent's extras.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/** A picture found on a web page, handed to DownloadPicturesServ: its URL and file name. */
public class DetectedPicture implements Parcelable {
    public String url;
    public String name;

    public DetectedPicture(String url, String name) {
        this.url = url;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as url then name; createFromParcel reads them back in the same order, and
        // changing either side alone would swap the two fields.
        dest.writeString(url);
        dest.writeString(name);
    }

    public static final Creator<DetectedPicture> CREATOR = new Creator<DetectedPicture>() {
        public DetectedPicture createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes url.
            return new DetectedPicture(in.readString(), in.readString());
        }

        public DetectedPicture[] newArray(int size) {
            return new DetectedPicture[size];
        }
    };
}
