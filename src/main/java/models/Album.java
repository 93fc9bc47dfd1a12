/*
 * An immutable value that stands for either a gallery bucket or, through the three-argument
 * constructor, a single item with no bucket id, count 1 and onSdCard false.
 */
package models;

import android.net.Uri;

/** An album of the device's gallery (a MediaStore bucket), or one picture or video of it. */
public class Album {
    private final String bucketId;
    private final String name;
    /**
     * The uri is kept as a String in both forms.
     */
    private final String uri;
    private final String path;
    private final int count;
    private final boolean onSdCard;

    public Album(String bucketId, String name, String uri, String path, int count, boolean onSdCard) {
        this.bucketId = bucketId;
        this.name = name;
        this.uri = uri;
        this.path = path;
        this.count = count;
        this.onSdCard = onSdCard;
    }

    /** One picture or video: its title, file path and content uri. */
    public Album(String title, String path, Uri uri) {
        // String.valueOf turns a null uri into the text "null", not a null field.
        this(null, title, String.valueOf(uri), path, 1, false);
    }

    public String getBucketId() {
        return bucketId;
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    public int getCount() {
        return count;
    }

    public boolean isOnSdCard() {
        return onSdCard;
    }
}
