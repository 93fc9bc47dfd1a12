/*
 * A mutable holder that BrowserDbHelper.getBookmarks fills one field at a time through its
 * setters, with no constructor arguments.
 */
package ellanex.surfer.Itemss;

/** A bookmark of the browser's start page: its row id, title, URL and the path of its saved icon. */
public class Bookmarklist {
    private int id;
    private String iconPath;
    private String title;
    private String url;
    /**
     * Starts false and is changed only through setSelected.
     */
    private boolean selected;

    public void setId(int id) {
        this.id = id;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
