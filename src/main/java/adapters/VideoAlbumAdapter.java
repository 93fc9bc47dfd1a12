/*
 * Adds no behaviour to ImageAlbumAdapter: the same tiles, binding and tap handling, over the given
 * album list.
 */
package adapters;

import android.app.Activity;

import java.util.ArrayList;

import models.Album;

/** The gallery's video albums, as tiles like the picture albums'. */
public class VideoAlbumAdapter extends ImageAlbumAdapter {
    public VideoAlbumAdapter(Activity activity, ArrayList<Album> albums) {
        super(activity, albums);
    }
}
