package ws.teltaza;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import custom.adapters.RecycleBinAdapter;
import ws.teltaza.aViewModel.RecycleBinActivityViewModel;

/**
 * The recycle bin (of the fake vault with "fromFake"): its files, selectable by a long press; the
 * view model purges the expired ones first.
 */
public class RecycleBinAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recycle_bin);
        RecycleBinAdapter adapter = new RecycleBinAdapter();
        RecyclerView list = findViewById(R.id.recycle_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        new ViewModelProvider(this).get(RecycleBinActivityViewModel.class).getItems().observe(this, adapter::submitList);
    }
}
