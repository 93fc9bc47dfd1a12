/*
 * Shows video albums in a two-column grid and opens a video grid for the chosen album, forwarding
 * any OK result with data to its own caller. Start-up shows a loading text and schedules a
 * follow-up message after five seconds. Albums are read on one background thread, which hands its
 * results and errors to the main thread through a handler. With the "faceDown" preference set, an
 * accelerometer listener runs between onStart and onStop. A face-down device then triggers the
 * home screen, a saved app or a saved URL, selected by mode. The navigated flag keeps this to one
 * trigger until a second after the screen stops.
 */
package com.welrevo;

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
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.elmeria.views.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.Album;

import media.AlbumLoader;
import filetypes.FileType;

import adapters.GridSpacingDecoration;
import adapters.VideoAlbumAdapter;

import ws.teltaza.AppLauncher;
import ws.teltaza.BaseActivity;
import ws.teltaza.R;
import ws.teltaza.videoDownloader.Utility;

public class VideoAlbAct extends BaseActivity implements listeners.OnItemClickListener {

    /**
     * Passed with the video grid launch; onActivityResult does not compare it.
     */
    int requestCode = 800;
    int clickedPosition;
    String currentPath;
    boolean fromAlbum;
    FastScrollRecyclerView recyclerView;
    VideoAlbumAdapter adapter;
    /**
     * Assigned in onCreate and used as the context for the fade animation.
     */
    public VideoAlbAct instance;
    TextView statusText;
    /**
     * Filled on the loader thread, then read on the main thread by showAlbums and onItemClick;
     * created empty before loading starts.
     */
    private ArrayList<Album> albums;
    /**
     * Read from "selectedPos": 0 goes to the home screen, 1 starts the app in "Package_Name", 2
     * opens "URL_Name". Other values only set navigated.
     */
    public int mode;
    SensorManager sensorManager;
    Sensor sensor;
    SharedPreferences prefs;
    String url;
    /**
     * Guards the face-down action so it fires once. It is reset a second after onStop.
     */
    boolean navigated;

    /**
     * Adds one Album per video bucket row. A null bucket name is replaced by the parent folder of
     * the row's file, e.g. /storage/emulated/0/Movies/Trip/a.mp4 gives Trip. A row whose path or
     * parent folder is null throws inside the try and is skipped.
     */
    private void loadAlbums() {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        Cursor cursor = AlbumLoader.getAlbumsCursor(getApplicationContext(), FileType.VIDEO);
        // No rows leave albums empty, and showAlbums then reports no items.
        if (cursor.moveToFirst()) {
            //Fetching album columns
            int bucketIdCol = cursor.getColumnIndex("bucket_id");
            int bucketNameCol = cursor.getColumnIndex("bucket_display_name");
            int countCol = cursor.getColumnIndex("count");
            int dataCol = cursor.getColumnIndex("_data");
            String bucketId;
            String bucketName;
            String uri;
            String dataPath;

            // Building albums list
            do {

                try {
                    bucketId = cursor.getString(bucketIdCol);
                    bucketName = cursor.getString(bucketNameCol);
                    int count = cursor.getInt(countCol);
                    uri = cursor.getString(cursor.getColumnIndex("uri"));
                    dataPath = cursor.getString(dataCol);

                    File parentDir=new File(dataPath);
                    // getParentFile() returns null for a path with no parent, and the resulting
                    // exception is caught below.
                    bucketName=bucketName==null?parentDir.getParentFile().getName():bucketName;

                    // The last flag is true when the path lies outside the external storage root,
                    // which marks the album as on the SD card.
                    albums.add(new Album(bucketId,bucketName, uri, dataPath, count,!dataPath.startsWith(storagePath)));

                }catch (Exception e){}
            } while (cursor.moveToNext());

        }
        cursor.close();


    }


    /**
     * Fires five seconds after onCreate. The text is faded in and swapped for the 'few moments
     * more' message only if albums exist and the status text is still visible. Once showAlbums has
     * hidden it, nothing changes.
     */
    private void showLoadingMessage(){
        if (albums.size()>0){
            if (statusText.getVisibility()==View.VISIBLE){
                statusText.startAnimation(AnimationUtils.loadAnimation(instance, R.anim.fade_in));
                statusText.setText(R.string.just_few_moments_more);
            }
        }
    }
    /**
     * Toast only on a fresh start; recreation with saved state stays silent.
     */
    private void showLoadError(Bundle savedState) {
        if (savedState == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_getting_video_album), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On the main thread: with albums, installs the adapter with this activity as click listener
     * and hides the status text. Otherwise the status text shows the no-items message.
     */
    private void showAlbums() {
       if (albums.size()<1) {
            statusText.setText(R.string.no_items);
        }
        else {
            adapter = new VideoAlbumAdapter(VideoAlbAct.this, albums);
            adapter.setOnItemClickListener(VideoAlbAct.this);
            recyclerView.setAdapter(adapter);
            statusText.setVisibility(View.GONE);
        }
    }
    /**
     * Runs on the loader thread. The error toast and showAlbums are both posted to the main
     * thread. The handler runs them in posting order, so the toast comes first, and albums read
     * before a failure are still shown.
     */
    private void loadAlbumsInBackground(Handler mHandler,Bundle savedInstanceState) {

        try {
            loadAlbums();
        } catch (Exception e) {
            mHandler.post(() -> {
                showLoadError(savedInstanceState);
            });
        }
        mHandler.post(() -> {
            showAlbums();
        });




    }

    /**
     * The up arrow acts like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the video grid for the tapped album. fromSdCard requires both an off-root album and
     * granted SD card access; fromSdCard1 reports the location alone.
     */
    @Override
    public void onItemClick(View view, int pos) {

        this.clickedPosition = pos;
        Album movAlb = albums.get(pos);
        Intent intent = new Intent(getApplicationContext(), VideoGridAct.class);
        intent.putExtra("albumName", movAlb.getName());
        intent.putExtra("bucketId", movAlb.getBucketId());
        intent.putExtra("fromSdCard", movAlb.isOnSdCard()&& AppLauncher.hasSdCardAccess);
        intent.putExtra("fromSdCard1", movAlb.isOnSdCard());
        intent.putExtra("currentPath",currentPath);
        intent.putExtra("fromAlbum",fromAlbum);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Any OK result that carries data is forwarded, whatever its request code, and this screen
     * finishes so the data reaches its caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode ==RESULT_OK && data!=null){
            setResult(RESULT_OK,data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        currentPath= getIntent().getStringExtra("currentPath");
        fromAlbum= getIntent().getBooleanExtra("fromAlbum",false);

        setContentView(R.layout.layout_movie_alb);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        instance = this;
        statusText = findViewById(R.id.textView2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        int spacing = AppLauncher.dpToPx(this,5);
        int spacing1 = AppLauncher.dpToPx(this,3);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, spacing1,spacing,spacing1));
        // Created before the loader and the delayed message start, so neither meets a null list.
        albums=new ArrayList<>();
        // Main-looper handler used by the loader thread to post UI work.
        Handler mHandler =  new Handler(getMainLooper());
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.loading_data));
        // A Handler built on the main thread posts to the main thread, so the message runs there.
        new Handler().postDelayed(() -> {
            showLoadingMessage();
        }, 5000);
        ExecutorService loader = Executors.newSingleThreadScheduledExecutor();
        loader.execute(() -> {
            loadAlbumsInBackground(mHandler,savedInstanceState);
        });
        // After shutdown the executor accepts no new work but still runs the load already queued.
        loader.shutdown();
        try {
            // sensorManager stays null unless faceDown is on, which makes onStart and onStop skip
            // the listener.
            boolean faceDown = prefs.getBoolean("faceDown", false);
            if (faceDown) {
                mode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                // On a device without an accelerometer this throws and leaves sensor null.
                sensor = sensorList.get(0);
            }
        } catch (Exception e) {
        }
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // The z axis points out of the screen. Lying face down gives roughly -9.8 m/s²,
                // inside the -10 to -9 window; face up gives about +9.8, which fails it.
                final float z = event.values[2];
                // device turned face down
                if (!(z > 9 && z < 10) &&
                        (z > -10 && z < -9)) {

                    // Repeat readings while face down stop here until the flag is reset.
                    if (navigated)
                        return;
                    navigated = true;

                    if (mode == 1) {

                        String currentPackageName= prefs.getString("Package_Name",null);
                        Utility.INSTANCE.launchApp(VideoAlbAct.this,currentPackageName);
                    }
                    if (mode == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);

                    }

                    if (mode == 0) {

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Runs a second after onStop, so the face-down action is armed again for the next visit.
     */
    private void resetNavigationFlag() {
        navigated = false;
    }


    /**
     * Rebinds any album items already shown whenever the screen comes back.
     */
    @Override
    protected void onResume() {
        if (adapter!=null)
            adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Registers the listener only while the activity is started; onStop removes it.
     */
    @Override
    protected void onStart() {
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored){}

        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            // The flag is cleared one second after the listener is removed, not at once.
            new Handler().postDelayed(() -> {
                resetNavigationFlag();
            }, 1000);
        } catch (Exception ignored){}
        super.onStop();
    }
}
