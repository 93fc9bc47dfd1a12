/*
 * Shows a list of downloads in a RecyclerView. onCreateView inflates the tab, binds a
 * DownloadsAdapter to the list that items() returns, and shows the empty label when that list is
 * empty. It then calls attach() so the tab can be reached through a static field. A subclass
 * overrides only items() and attach(), so the same view code serves another list and another
 * static field.
 */
package tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import adapter.DownloadsAdapter;
import ellanex.surfer.Acts.DownsAct;
import model.DownloadInfo;
import ws.teltaza.R;

/** The Downloads tab of DownsAct: the downloads that have not finished, live through DownloadRec. */
public class DownloadsTab extends Fragment {
    public static DownloadsTab instance;
    public RecyclerView recyclerView;
    public DownloadsAdapter adapter;
    public View rootView;

    /**
     * Returns DownsAct's static list, which the adapter is built on.
     */
    List<DownloadInfo> items() {
        return DownsAct.downloads;
    }

    void attach() {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_downloads, container, false);
        recyclerView = rootView.findViewById(R.id.downloads_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DownloadsAdapter(items());
        recyclerView.setAdapter(adapter);
        // The empty label is set once, from the list's size when the view is created; this code
        // does not update it when the list changes later.
        rootView.findViewById(R.id.tvEmpty).setVisibility(items().isEmpty() ? View.VISIBLE : View.GONE);
        attach();
        return rootView;
    }
}
