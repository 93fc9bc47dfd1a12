/*
 * A value keyed on filePath alone: two items with the same URL are equal and hash alike whatever
 * their name or size, so a set keeps one per URL.
 */
package ellanex.surfer.Itemss;

/** A file found on a web page: its URL (filePath), its name and its size in bytes (-2 not looked up yet, -1 unknown). */
public class DownloadItem {
    private final String filePath;
    private final String name;
    /**
     * Starts at -2, and setSize stores whatever size is reported, -1 included.
     */
    private int size = -2;

    public DownloadItem(String filePath, String name) {
        this.filePath = filePath;
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** One item per URL: the browser keeps a page's items in sets. */
    @Override
    public boolean equals(Object o) {
        // Plain case-sensitive string comparison, so URLs that differ only in letter case count as
        // different items.
        return o instanceof DownloadItem && filePath.equals(((DownloadItem) o).filePath);
    }

    @Override
    public int hashCode() {
        return filePath.hashCode();
    }
}
