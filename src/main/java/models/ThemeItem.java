/*
 * Public fields, set once by the constructor. Besides the path, each item carries a decoded
 * thumbnail Bitmap and a fromAssets flag.
 */
package models;

import android.graphics.Bitmap;

/**
 * One lock-screen theme of the picker: its thumbnail's path.
 */
public class ThemeItem {
    public String path;
    public Bitmap thumbnail;
    public boolean fromAssets;

    public ThemeItem(String path, Bitmap thumbnail, boolean fromAssets) {
        this.path = path;
        this.thumbnail = thumbnail;
        this.fromAssets = fromAssets;
    }
}
