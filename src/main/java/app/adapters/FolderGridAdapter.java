/*
 * Shows folders in one-line list rows, using each folder's name field rather than its toString.
 */
package app.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.models.FolderItem;

import java.util.Collections;
import java.util.List;

/** The vault's folders by name, newest first unless oldFirst. */
public class FolderGridAdapter extends ArrayAdapter<FolderItem> {

    public FolderGridAdapter(Activity activity, List<FolderItem> folders, boolean oldFirst) {
        super(activity, android.R.layout.simple_list_item_1, folders);
        // Reverses the caller's list itself, which the adapter also shows, so the caller sees the
        // new order too.
        if (!oldFirst) Collections.reverse(folders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).name);
        return view;
    }
}
