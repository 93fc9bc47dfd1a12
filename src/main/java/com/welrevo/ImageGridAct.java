/*
 * onCreate reads currentPath, albumName and bucketId, queries MediaStore for the album's pictures
 * on a worker thread, and builds the adapter back on the main thread. Selection changes arrive
 * through onSelectionCountChanged and drive the title and the bottom bar. The lock button starts
 * MoveFilesTask with cut set. Its callbacks set loading, refresh MainAct's list, return RESULT_OK
 * and close the screen. While a move runs, loading blocks back presses and new moves.
 */
package com.welrevo;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import com.elmeria.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import adapters.GridSpacingDecoration;
import filetypes.FileType;
import models.Album;
import listeners.ResultListener;
import com.mover.MoveFilesTask;
import com.mover.MoveListener;
import com.mover.MoveResult;
import media.MediaStoreQuery;
import adapters.VideoGridAdapter;
import ws.teltaza.AppLauncher;
import ws.teltaza.BaseActivity;
import ws.teltaza.MainAct;
import ws.teltaza.R;

/**
 * The pictures of one album (extra bucketId) in a grid; the selected ones move into the vault
 * folder currentPath, and the screen returns RESULT_OK to the album list.
 */
public class ImageGridAct extends BaseActivity implements MoveListener, ResultListener {

    /**
     * Null until the background query returns; the select-all and lock handlers check for adapter,
     * which is built only after images is set.
     */
    ArrayList<Album> images;
    VideoGridAdapter adapter;
    /**
     * True from onStarted until onComplete.
     */
    boolean loading;
    FastScrollRecyclerView recyclerView;
    /**
     * Kept in step with the adapter through onSelectionCountChanged; back uses it to clear a
     * selection before leaving.
     */
    int selectedCount;
    String albumName;
    String currentPath;
    View bottomBar;
    TextView lockButton;
    Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPath = getIntent().getStringExtra("currentPath");
        setContentView(R.layout.layout_movie_grid);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lockButton = findViewById(R.id.lockBtn);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        int spacing = AppLauncher.dpToPx(this, 1);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, spacing, spacing, spacing));
        albumName = getIntent().getStringExtra("albumName");
        String albumId = getIntent().getStringExtra("bucketId");
        getSupportActionBar().setTitle("" + albumName);
        Handler handler = new Handler(getMainLooper());
        // One worker thread runs the query; calling shutdown right after lets that queued task
        // finish and then ends the thread.
        ExecutorService loader = Executors.newSingleThreadExecutor();
        loader.execute(() -> {
            images = queryImages(albumId);
            // showImages builds views and the adapter, so it is posted to the main thread.
            handler.post(this::showImages);
        });
        loader.shutdown();
        bottomBar = findViewById(R.id.viewBottomBar);
        findViewById(R.id.viewSelectAll).setOnClickListener(v -> {
            if (adapter == null) return;
            // Acts as a toggle: with 10 images and all 10 selected it clears the selection; with 7
            // selected it selects all.
            if (adapter.getSelectedPaths().size() == images.size()) adapter.clearSelection();
            else adapter.selectAll();
        });
        findViewById(R.id.viewLockSelected).setOnClickListener(this::lockSelected);
    }

    /**
     * Runs on the worker thread; each row becomes an Album of title, file path and content uri,
     * where withAppendedId adds the row id, so id 42 gives the photo content uri followed by /42.
     * A null cursor gives an empty list.
     */
    private ArrayList<Album> queryImages(String albumId) {
        ArrayList<Album> images = new ArrayList<>();
        Uri contentUri = MediaStoreQuery.getContentUri(FileType.PHOTO);
        try (Cursor cursor = MediaStoreQuery.query(getApplicationContext(), albumId, FileType.PHOTO)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                images.add(new Album(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), ContentUris.withAppendedId(contentUri, id)));
            }
        }
        return images;
    }

    private void showImages() {
        findViewById(R.id.tvLoading).setVisibility(View.GONE);
        adapter = new VideoGridAdapter(this, images, false);
        adapter.setSelectionListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void lockSelected(View v) {
        // The checks run in order: no adapter yet or a move running, then an empty selection, then
        // the move.
        if (adapter == null || loading) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
        } else if (adapter.getSelectedPaths().isEmpty()) {
            Toast.makeText(this, R.string.select_atleast_one_image, Toast.LENGTH_LONG).show();
        } else {
            // With cut true, file paths are moved and content uris copied into currentPath; the
            // thread pool lets this run without waiting behind other AsyncTasks.
            new MoveFilesTask(this, adapter.getSelectedPaths(), true, currentPath, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onMessage(String msg) {
    }

    @Override
    public void onStarted() {
        loading = true;
    }

    @Override
    public void onListReady(ArrayList list) {
    }

    @Override
    public void onComplete(MoveResult result, int imported, int duplicates, ArrayList<String> movedUris, ArrayList<String> movedPaths) {
        // Runs whatever the result or duplicate count, so the screen always closes with RESULT_OK
        // and the extras below.
        loading = false;
        // The vault's home brings the moved files into its database, as after a share.
        if (MainAct.instance != null) MainAct.instance.refreshList();
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", albumName);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onSelectionCountChanged(int count) {
        selectedCount = count;
        // A nonzero count puts the count in the title and on the lock button; the slide-in
        // animation plays only when the bar goes from hidden to shown, so later count changes
        // don't replay it.
        if (count != 0) {
            getSupportActionBar().setTitle(count + " " + getString(R.string.selected));
            lockButton.setText(getString(R.string.move_to_vault) + " (" + count + ")");
            if (bottomBar.getVisibility() != View.VISIBLE) {
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_up));
            }
        } else {
            getSupportActionBar().setTitle("" + albumName);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void toggleItem(int position) {
        // No drag selection here: a tap selects.
    }

    @Override
    public void onBackPressed() {
        // Back first waits out a running move, then clears a selection, and leaves only when
        // neither applies.
        if (loading) {
            Toast.makeText(getApplicationContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
        } else if (selectedCount > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same back handling.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
