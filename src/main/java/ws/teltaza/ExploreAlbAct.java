package ws.teltaza;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import ws.teltaza.aViewModel.ExploreAlbumViewModel;
import ws.teltaza.db.FileItem;

/**
 * An album's files (extra "folderId", in the fake vault with "fromFake"), in the order of the
 * "fileSort" setting.
 */
public class ExploreAlbAct extends AppCompatActivity {

    public static ExploreAlbAct instance;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_explore_alb);
        instance = this;
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.files_list)).setAdapter(adapter);
        new ViewModelProvider(this).get(ExploreAlbumViewModel.class).getFileLiveData().observe(this, files -> {
            adapter.clear();
            for (FileItem file : files) {
                adapter.add(file.getName());
            }
        });
    }

    /** The file at idx has left the album (MoviePlayerAct moved it out). */
    public void refreshAt(int idx) {
        if (idx >= 0 && idx < adapter.getCount()) {
            adapter.remove(adapter.getItem(idx));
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
