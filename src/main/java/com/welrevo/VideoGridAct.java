/*
 * Shows the videos of one album in a three-column grid and lets the user pick some to send to the
 * vault. MediaStore is queried on a background thread, and the list is handed to the main thread,
 * which builds the adapter. Drag and tap selection goes through the tracker and adapter, and the
 * activity gets the count back to drive the title and bottom bar. After a move, files that failed
 * are retried through a stored or newly picked document tree before the activity finishes with a
 * refresh result. An optional accelerometer gesture launches an app, a URL or the home screen when
 * the phone is laid face down.
 */
package com.welrevo;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.elmeria.views.FastScrollRecyclerView;

import com.mover.TreeCopyTask;

import gc.IntruderStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import adapters.SelectionConfig;
import adapters.SelectionTracker;

import listeners.ResultListener;

import com.mover.MediaActionHelper;
import com.mover.MoveListener;
import com.mover.MoveResult;

import models.Album;

import media.MediaStoreQuery;
import filetypes.FileType;

import utils.PermissionDialogs;

import adapters.GridSpacingDecoration;
import adapters.VideoGridAdapter;

import ws.teltaza.MyApplication;
import ws.teltaza.AppLauncher;
import ws.teltaza.BaseActivity;
import ws.teltaza.R;
import ws.teltaza.videoDownloader.Utility;

public class VideoGridAct extends BaseActivity implements MoveListener, PermissionDialogs.PermissionCallback, ResultListener {

    /**
     * Set in onCreate only when the faceDown preference is on; stays null otherwise, so onStart
     * and onStop skip the listener.
     */
    SensorManager sensorManager;
    private SelectionTracker tracker;
    ArrayList<Album> videos;
    VideoGridAdapter adapter;
    boolean loading;
    FastScrollRecyclerView recyclerView;
    int selectedCount;
    String albumName;
    View bottomBar;
    TextView lockButton;
    String currentPath;
    String url;
    /**
     * Face-down action read from prefs: 0 opens the home screen, 1 launches the stored package, 2
     * opens the stored URL.
     */
    public int selectedPos;
    /**
     * Copied from the launching intent's extras in onCreate; resultReceived is set once a move
     * result arrives.
     */
    boolean fromSdCard1, fromSdCard, fromAlbum, resultReceived;
    SharedPreferences prefs;
    /**
     * True while the document-tree picker is pending; cleared again in onStart and when request 42
     * returns.
     */
    boolean pickingTree;
    /**
     * Shared by every finish path that asks the caller to refresh, so its extras build up across
     * calls.
     */
    Intent resultIntent = new Intent();
    /**
     * Files that failed to move and still wait for a tree-based retry; emptied once a retry
     * reports back.
     */
    ArrayList<String> pendingPaths = new ArrayList<>();
    IntruderStore vaultDb;
    Sensor sensor;
    /**
     * Makes the gesture fire once per face-down; it is cleared only one second after onStop, so
     * turning the phone again while the launched screen covers this one does nothing.
     */
    boolean actionDone;

    // Face-down gesture: opens the configured app, the configured URL or the home screen.
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            try {
                // values[2] is gravity along the screen normal, about +9.8 face up and about -9.8
                // face down; a reading of -9.5 falls in the (-10, -9) window and fires.
                float z = sensorEvent.values[2];
                boolean undoAlreadyShown = z > 9 && z < 10;
                if (!undoAlreadyShown && z > -10 && z < -9) {
                    if (actionDone) {
                        return;
                    }
                    actionDone = true;
                    if (selectedPos == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(VideoGridAct.this, packageName);
                    }
                    if (selectedPos == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent launchWebSite = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(launchWebSite);
                    }
                    if (selectedPos == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs on the loader thread: queries first, then posts the view work to the main-thread
     * handler, because views must not be touched from the worker.
     */
    private void loadVideos(String albumId, Handler handler, Bundle savedInstanceState) {
        videos = queryVideos(albumId);
        handler.post(() -> showVideos(savedInstanceState));
    }

    /**
     * Compares the selected count with the list size: with 5 videos and 3 selected it selects all
     * 5; with all 5 selected it clears. Before loading finishes there is no adapter, so only a
     * wait toast shows.
     */
    private void toggleSelectAll(View v) {
        if (adapter != null) {
            if (adapter.getSelectedPaths().size() == videos.size()) {
                adapter.clearSelection();
            } else {
                adapter.selectAll();
            }
        } else {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the selection through the static AppLauncher.selectedPaths rather than an extra,
     * with RESULT_OK and the original intent; an empty selection keeps the activity open with a
     * warning.
     */
    private void lockSelected(View v) {
        if (adapter != null) {
            ArrayList<String> selectedVideos = adapter.getSelectedPaths();
            if (!selectedVideos.isEmpty()) {
                AppLauncher.selectedPaths = selectedVideos;
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                Toast.makeText(VideoGridAct.this, R.string.select_atleast_one_video, Toast.LENGTH_LONG).show();
            }
        } else {
            Utility.showToast(VideoGridAct.this, getString(R.string.please_wait));
        }
    }

    @Override
    protected void onStart() {
        // Coming back to the foreground ends any pending tree-picker state.
        pickingTree = false;
        try {
            if (sensorManager != null) {
                // sensorManager and sensor are set in onCreate, which runs before this, so
                // registration works on the first start too.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            // The delay keeps actionDone set briefly after leaving, so one face-down cannot fire
            // twice while the launched screen takes over.
            new Handler().postDelayed(this::clearActionFlag, 1000);
        } catch (Exception e) {
        }
        super.onStop();
    }

    private void clearActionFlag() {
        actionDone = false;
    }

    /**
     * Used as the callback of the manual-delete dialog: tells the user to delete the source files
     * by hand, then finishes with the refresh extras.
     */
    private void finishWithRefresh(boolean delete) {
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.descr_delete_files_manually_toast), Toast.LENGTH_LONG).show();
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", albumName);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void onSdCardCheck(boolean delete) {
        PermissionDialogs.showManualDeleteDialog(this, VideoGridAct.this::finishWithRefresh);
    }

    /**
     * A true answer opens the system folder picker as request 42, and skipLock is set before
     * leaving the app; a false answer shows the skip confirmation, which leads to onSdCardCheck.
     */
    private void onDocumentTreePermission(boolean delete) {
        if (delete) {
            pickingTree = true;
            MyApplication.skipLock = true;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
        } else {
            PermissionDialogs.showSkipConfirmDialog(this, VideoGridAct.this::onSdCardCheck);
        }
    }

    /**
     * Entry point of the permission chain: the SD-card dialog, then onDocumentTreePermission, then
     * either the picker or the skip confirmation.
     */
    private void requestTreeAccess() {
        PermissionDialogs.showSdCardPermissionDialog(this, this::onDocumentTreePermission, false);
    }

    /**
     * Builds one Album per cursor row, holding the title, file path and a content URI made by
     * appending the row id to the video collection URI. For an album id other than "-1" or "-2",
     * every row is kept.
     */
    private ArrayList<Album> queryVideos(String albumId) {
        ArrayList<Album> videos = new ArrayList<>();
        Cursor cursor = MediaStoreQuery.query(getApplicationContext(), albumId, FileType.VIDEO);
        if (cursor != null && cursor.moveToFirst()) {
            Uri contentUri = MediaStoreQuery.getContentUri(FileType.VIDEO);
            int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
            int pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            // "-1" keeps only videos on primary external storage, "-2" only those elsewhere
            boolean secretFolder = "-1".equals(albumId) || "-2".equals(albumId);
            String externalPath = Environment.getExternalStorageDirectory().getPath();
            do {
                long mediaId = cursor.getLong(idColumn);
                String title = cursor.getString(nameColumn);
                String videoPath = cursor.getString(pathColumn);
                // With externalPath "/storage/emulated/0", the file
                // "/storage/emulated/0/Movies/a.mp4" is kept for "-1" and dropped for "-2".
                if (!secretFolder || ("-1".equals(albumId) ? videoPath.startsWith(externalPath) : !videoPath.startsWith(externalPath))) {
                    Uri fileUri = ContentUris.withAppendedId(contentUri, mediaId);
                    videos.add(new Album(title, videoPath, fileUri));
                }
            } while (cursor.moveToNext());
        }
        // Closed whether or not the cursor had rows, so an empty album still frees it.
        if (cursor != null) cursor.close();
        return videos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentPath = getIntent().getStringExtra("currentPath");
        fromAlbum = getIntent().getBooleanExtra("fromAlbum", false);
        fromSdCard1 = getIntent().getBooleanExtra("fromSdCard1", false);
        fromSdCard = getIntent().getBooleanExtra("fromSdCard", false);
        setContentView(R.layout.layout_movie_grid);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        vaultDb = IntruderStore.getInstance(getApplicationContext());
        lockButton = findViewById(R.id.lockBtn);
        recyclerView = findViewById(R.id.recyclerView);
        // Three columns, with a 1 dp gap on each side of every cell from the decoration below.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        int verticalSpacing = AppLauncher.dpToPx(this, 1);
        int horizontalSpacing = AppLauncher.dpToPx(this, 1);
        recyclerView.addItemDecoration(new GridSpacingDecoration(verticalSpacing, horizontalSpacing, verticalSpacing, horizontalSpacing));
        // The callbacks work on the adapter's position set, so a drag that covers positions 2 to 7
        // selects or clears that whole range at once.
        tracker = new SelectionTracker().setSelectListener(new SelectionConfig(new SelectionConfig.SelectionCallbacks() {
            @Override
            public void updateSelection(int firstPosition, int lastPosition, boolean selectionStatus, boolean isSelectionModeActivated) {
                adapter.selectRange(firstPosition, lastPosition, selectionStatus);
            }

            @Override
            public boolean isSelected(int position) {
                return adapter.getSelectedPositions().contains(position);
            }

            @Override
            public HashSet<Integer> getSelection() {
                return adapter.getSelectedPositions();
            }
        }).setMode(SelectionConfig.SelectionMode.Simple));
        recyclerView.addOnItemTouchListener(tracker);
        albumName = getIntent().getStringExtra("albumName");
        String albumId = getIntent().getStringExtra("bucketId");
        getSupportActionBar().setTitle("" + albumName);
        Handler handler = new Handler(getMainLooper());
        // One worker runs the query; shutdown right after execute lets the queued task finish and
        // then lets the thread end.
        ExecutorService loader = Executors.newSingleThreadScheduledExecutor();
        loader.execute(() -> loadVideos(albumId, handler, savedInstanceState));
        loader.shutdown();
        try {
            // Gesture setup is skipped unless faceDown is on. Any exception, such as an empty
            // accelerometer list, is swallowed.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }
        bottomBar = findViewById(R.id.viewBottomBar);
        findViewById(R.id.viewSelectAll).setOnClickListener(this::toggleSelectAll);
        findViewById(R.id.viewLockSelected).setOnClickListener(this::lockSelected);
    }

    /**
     * Reports how many files the retry could not handle: expected 10 and processed 7 show "3 "
     * plus the failure text. Either way it finishes with the refresh extras.
     */
    private void onFileOperationChecked(boolean confirmed, int processed, int expected) {
        pendingPaths.clear();
        if (processed != expected) {
            Toast.makeText(getApplicationContext(), expected - processed + " " + getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
        }
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", albumName);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void showVideos(Bundle savedInstanceState) {
        findViewById(R.id.tvLoading).setVisibility(View.GONE);
        // The adapter is created only when there are videos, so select-all and lock keep their
        // wait path for an empty album.
        if (!videos.isEmpty()) {
            adapter = new VideoGridAdapter(VideoGridAct.this, videos, true);
            adapter.setSelectionListener(this);
            adapter.setDisplayMode(0);
            recyclerView.setAdapter(adapter);
        } else {
            // A non-null bundle means the activity is being recreated, so the empty-gallery toast
            // is not shown again.
            if (savedInstanceState == null) {
                Toast.makeText(getApplicationContext(), R.string.you_have_no_video_gallery, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onListReady(ArrayList paths) {
        MediaActionHelper.onListReady(this, paths);
    }

    @Override
    public void onComplete(MoveResult result, int filesCount, int byteToGet, ArrayList<String> failedFiles, ArrayList<String> DocumentUris) {
        loading = false;
        resultReceived = true;
        if (failedFiles != null && failedFiles.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
            resultIntent.putExtra("doRefresh", true);
            resultIntent.putExtra("selectedAlbumName", albumName);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            pendingPaths = failedFiles;
            String uriString = prefs.getString("treeUri", null);
            // Only the first failed path is checked against the stored tree; if it lies inside,
            // the copy is retried at once without asking the user.
            if (uriString != null && failedFiles != null && AppLauncher.isPathInTree(failedFiles.get(0), Uri.parse(uriString))) {
                new TreeCopyTask(VideoGridAct.this, pendingPaths, Uri.parse(uriString), this::onFileOperationChecked);
            } else {
                // No usable tree is stored (or no list of failed files came), so the user is asked
                // to pick one. The retry then happens in onActivityResult.
                pickingTree = true;
                requestTreeAccess();
            }
        }

    }

    /**
     * Same outcome as onFileOperationChecked, but used for the retry started after the user picks
     * a new tree.
     */
    private void onMoveCompleted(boolean confirmed, int processed, int expected) {
        pendingPaths.clear();
        if (processed != expected) {
            Toast.makeText(getApplicationContext(), expected - processed + " " + getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
        }
        resultIntent.putExtra("doRefresh", true);
        resultIntent.putExtra("selectedAlbumName", albumName);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Marks a move as running so back presses are refused until onComplete clears the flag.
     */
    @Override
    public void onStarted() {
        loading = true;
    }

    @Override
    public void onMessage(String msg) {

    }

    /**
     * The count comes from the adapter. A non-zero count shows it in the title and on the lock
     * button; zero restores the album name and hides the bar.
     */
    @Override
    public void onSelectionCountChanged(int count) {
        selectedCount = count;
        if (count != 0) {
            getSupportActionBar().setTitle(count + " " + getString(R.string.selected));
            lockButton.setText(getString(R.string.move_to_vault) + " (" + count + ")");
            // The slide-up animation plays only when the bar first appears, not on every count
            // change.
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
    public void onConfirm(boolean confirmed) {
        if (confirmed) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * A tap or long press on a cell starts a drag selection at that position in the tracker.
     */
    @Override
    public void toggleItem(int position) {
        tracker.startDragSelection(position);
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42) {
            pickingTree = false;
            if (resultCode == RESULT_OK) {
                Uri treeUri = data.getData();
                if (AppLauncher.isValidTreeUri(treeUri)) {
                    // Keeps only the read and write grant bits from the returned flags, since
                    // takePersistableUriPermission accepts just those.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    // Stores the tree and the SD-card path, so a later failure in onComplete can
                    // retry without the picker.
                    prefs.edit().putString("treeUri", "" + treeUri).putString("extSdCardPath", AppLauncher.extSdCardPath).apply();
                    // pendingPaths can be null when onComplete got no failure list, hence the null
                    // check before retrying.
                    if (pendingPaths != null && !pendingPaths.isEmpty()) {
                        new TreeCopyTask(VideoGridAct.this, pendingPaths, treeUri, this::onMoveCompleted);
                    }
                } else {
                    // The picked folder was not accepted as a tree root: try again restarts the
                    // permission chain, and cancel finishes with refresh and a failure toast.
                    new AlertDialog.Builder(VideoGridAct.this, ws.teltaza.R.style.Theme_MaterialComponents_Light_Dialog_Alert).setTitle(R.string.descr_select_sdcard).setMessage(R.string.grant_failed_please_choose_root_dir).setPositiveButton(R.string.try_again, (dialog, which) -> requestTreeAccess()).setNegativeButton(R.string.cancel, (dialog, which) -> {
                        resultIntent.putExtra("doRefresh", true);
                        resultIntent.putExtra("selectedAlbumName", albumName);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
                    }).create().show();
                }
            } else {
                // The picker was cancelled; the same choice of retrying or giving up is offered.
                new AlertDialog.Builder(VideoGridAct.this, ws.teltaza.R.style.Theme_MaterialComponents_Light_Dialog_Alert).setTitle(R.string.descr_select_sdcard).setMessage(R.string.grant_failed_please_choose_root_dir).setPositiveButton(R.string.try_again, (dialog, which) -> requestTreeAccess()).setNegativeButton(R.string.cancel, (dialog, which) -> {
                    resultIntent.putExtra("doRefresh", true);
                    resultIntent.putExtra("selectedAlbumName", albumName);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_unsusuccess_sdcard), Toast.LENGTH_LONG).show();
                }).create().show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during a move so the activity is not closed before the result arrives.
        if (loading) {
            Toast.makeText(getApplicationContext(), R.string.please_wait, Toast.LENGTH_SHORT).show();
        } else {
            // With a selection, back clears it instead of leaving, and the count callback then
            // restores the title.
            if (selectedCount > 0) {
                adapter.clearSelection();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so the same loading and selection
        // checks apply.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
