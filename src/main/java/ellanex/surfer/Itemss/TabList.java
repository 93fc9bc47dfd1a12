/*
 * Mutable state of one tab, read and changed through getters and setters.
 */
package ellanex.surfer.Itemss;

import android.graphics.Bitmap;

/** An open browser tab: the id of its WebView, its page (none while it shows the start page), its look. */
public class TabList {
    private int id;
    private String url;
    /**
     * home and url are separate fields, and nothing here keeps them in step.
     */
    private boolean home;
    /**
     * A boxed Boolean, so it can be null as well as true or false, and callers must check for null
     * before unboxing.
     */
    private Boolean bookmarked;
    private Bitmap thumbnail;
    private Bitmap icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isHome() {
        return home;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public Boolean getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(Boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }
}
