/*
 * Creates a plain ListView whose adapter holds the bookmark titles, while bookmarks holds the
 * matching Bookmarklist objects in the same order, so a row's position finds its URL.
 * refreshBookmarks reloads both lists from BrowserDbHelper and keeps that order. BrowMainAct
 * reaches this fragment through instance to redraw the rows after a theme change.
 */
package ellanex.surfer.Frag;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ellanex.surfer.Acts.BrowMainAct;
import ellanex.surfer.Helper.BrowserDbHelper;
import ellanex.surfer.Itemss.Bookmarklist;
import ws.teltaza.R;

/** The browser's start page: the bookmarks by title; a tap opens one in the current tab. */
public class HomeFragment extends Fragment {
    public static HomeFragment instance;
    public List<Bookmarklist> bookmarks = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Each row's colour is chosen when it is drawn, from BrowMainAct's darkMode, so
                // notifyDataSetChanged is all a theme switch needs.
                row.setTextColor(BrowMainAct.instance.darkMode ? getResources().getColor(R.color.browser_dark_text) : Color.BLACK);
                return row;
            }
        };
        list.setAdapter(adapter);
        // The position indexes bookmarks directly, which works only while the adapter's rows
        // mirror that list.
        list.setOnItemClickListener((parent, view, position, id) -> BrowMainAct.instance.openPage(bookmarks.get(position).getUrl()));
        refreshBookmarks();
        return list;
    }

    /** Reads the bookmarks again from the database. */
    public void refreshBookmarks() {
        bookmarks.clear();
        bookmarks.addAll(BrowserDbHelper.getInstance(requireContext()).getBookmarks());
        // Both lists are cleared before refilling, so they stay the same length and order.
        adapter.clear();
        for (Bookmarklist bookmark : bookmarks) adapter.add(bookmark.getTitle());
    }
}
