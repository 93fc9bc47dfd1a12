/*
 * A DownloadsTab that shows its own list of finished downloads and publishes itself in
 * VaultTab.instance instead of DownloadsTab.instance.
 */
package tabs;

import java.util.ArrayList;
import java.util.List;

import model.DownloadInfo;

/** The Vault tab of DownsAct: the finished downloads. */
public class VaultTab extends DownloadsTab {
    public static VaultTab instance;
    public List<DownloadInfo> items;

    public VaultTab() {
        // The no-argument form, which the fragment system uses when it recreates the tab, starts
        // from an empty list.
        this(new ArrayList<>());
    }

    public VaultTab(List<DownloadInfo> items) {
        this.items = items;
    }

    @Override
    List<DownloadInfo> items() {
        return items;
    }

    @Override
    void attach() {
        instance = this;
    }
}
