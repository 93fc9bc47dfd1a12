package ws.teltaza;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.media.model.VideoItem;

import java.util.ArrayList;
import java.util.List;

import filetypes.FileType;

import ws.teltaza.aViewModel.ExploreAlbumViewModel;
import ws.teltaza.db.FileItem;

/**
 * An album's files (extra "folderId", in the fake vault with "fromFake"), in the order of the
 * "fileSort" setting. A video opens in the player with the album's videos as its play list.
 */
public class ExploreAlbAct extends AppCompatActivity {

    public static ExploreAlbAct instance;
    private ArrayAdapter<String> adapter;
    private final List<FileItem> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_explore_alb);
        instance = this;
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.files_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> openVideo(files.get(position)));
        new ViewModelProvider(this).get(ExploreAlbumViewModel.class).getFileLiveData().observe(this, items -> {
            files.clear();
            files.addAll(items);
            adapter.clear();
            for (FileItem file : items) {
                adapter.add(file.getName());
            }
        });
    }

    private void openVideo(FileItem file) {
        if (file.getType() != FileType.VIDEO.ordinal()) {
            return;
        }
        ArrayList<VideoItem> videos = new ArrayList<>();
        int index = 0;
        for (FileItem item : files) {
            if (item == file) {
                index = videos.size();
            }
            if (item.getType() == FileType.VIDEO.ordinal()) {
                videos.add(new VideoItem(item.getPath()));
            }
        }
        startActivity(new Intent(this, MoviePlayerAct.class).putParcelableArrayListExtra("list", videos)
                .putExtra("index", index).putExtra("currentPath", file.getPath()));
    }

    /** The idx-th video (MoviePlayerAct's play list counts videos only) has left the album. */
    public void refreshAt(int idx) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getType() == FileType.VIDEO.ordinal() && idx-- == 0) {
                files.remove(i);
                adapter.remove(adapter.getItem(i));
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
