/*
 * Builds its screen in code, with a list above an import button. The list first shows the albums
 * that MediaHelper loads for the given type, each as its name and count. A tap on an album has
 * MediaHelper load that album's files, and showFiles turns the same list into a multiple-choice
 * list of file names. The files field keeps the items in row order, so onDone can map each checked
 * row to its path, store the paths and finish with RESULT_OK.
 */
package com.welrevo;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.model.MediaFile;
import com.model.MediaFolder;

import java.util.ArrayList;
import java.util.List;

import filetypes.FileType;
import ws.teltaza.R;
import ws.teltaza.changes.CacheManager;

/**
 * The in-app album picker of the photos or videos (extra "type") to hide: a tap on an album lists
 * its files, checked files go back to the caller through CacheManager "selectedMedia".
 */
public class MediaAlbAct extends AppCompatActivity {

    private ListView list;
    /**
     * Kept in the same order as the adapter's rows, so the check state of row i belongs to
     * files.get(i); it stays empty until an album is opened.
     */
    private final List<MediaFile> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileType type = (FileType) getIntent().getSerializableExtra("type");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(this);
        Button done = new Button(this);
        done.setText(R.string.import_files);
        done.setOnClickListener(v -> onDone());
        // The width fills the parent and the height is 0 with weight 1, so the list takes all the
        // space the button leaves.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(done);
        setContentView(root);
        MediaHelper.INSTANCE.loadAlbums(this, type, albums -> {
            List<String> names = new ArrayList<>();
            for (MediaFolder album : albums) names.add(album.getBucketDisplayName() + " (" + album.getCount() + ")");
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener((p, v, position, id) ->
                    MediaHelper.INSTANCE.loadMedia(this, albums.get(position).getBucketId(), type, this::showFiles));
        });
    }

    private void showFiles(List<MediaFile> items) {
        files.clear();
        files.addAll(items);
        List<String> names = new ArrayList<>();
        for (MediaFile file : items) names.add(file.getName());
        // The album click listener is removed, so a tap now only toggles a row's check instead of
        // loading another album.
        list.setOnItemClickListener(null);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    private void onDone() {
        ArrayList<String> selected = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (list.isItemChecked(i)) selected.add(files.get(i).getPath());
        }
        // Before any album is opened, files is empty, so a tap on the button does nothing and the
        // screen stays open.
        if (selected.isEmpty()) return;
        CacheManager.store("selectedMedia", selected);
        setResult(RESULT_OK);
        finish();
    }
}
