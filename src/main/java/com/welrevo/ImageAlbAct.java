/*
 * Lists photo albums in a two-column grid and opens an image grid for the picked album, passing
 * that screen's OK result back to its own caller. onCreate shows a loading text and schedules a
 * reminder for five seconds later. It also runs album loading on a single background thread, which
 * posts the result to the main thread. When the "faceDown" preference is on, an accelerometer
 * listener is registered in onStart and removed in onStop. Lying the device face down then opens
 * the home screen, a stored app or a stored URL, chosen by mode. The navigated flag limits this to
 * once until a second after the screen stops.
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.elmeria.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.Album;

import media.AlbumLoader;
import filetypes.FileType;

import adapters.GridSpacingDecoration;
import adapters.ImageAlbumAdapter;

import ws.teltaza.AppLauncher;
import ws.teltaza.BaseActivity;
import ws.teltaza.R;
import ws.teltaza.videoDownloader.Utility;

public class ImageAlbAct extends BaseActivity implements listeners.OnItemClickListener {

    /**
     * Request code for the image grid launch; onActivityResult forwards a result only when it
     * carries this code.
     */
    int requestCode = 900;
    /**
     * Set to this in onCreate and used as the context for the fade animation.
     */
    public ImageAlbAct instance;
    int clickedPosition;
    String currentPath;
    boolean fromAlbum;
    TextView statusText;
    FastScrollRecyclerView recyclerView;
    /**
     * Created empty in onCreate, filled on the loader thread by loadAlbums, then read on the main
     * thread by showAlbums and onItemClick.
     */
    private ArrayList<Album> albums;
    ImageAlbumAdapter adapter;
    /**
     * Face-down action from "selectedPos": 0 opens the home screen, 1 launches the package in
     * "Package_Name", 2 views "URL_Name". Any other value only sets navigated.
     */
    public int mode;
    SensorManager sensorManager;
    Sensor sensor;
    SharedPreferences prefs;
    String url;
    /**
     * Set on the first face-down reading and cleared a second after onStop, so one tilt fires one
     * action.
     */
    boolean navigated;

    /**
     * Runs five seconds after onCreate. If any album has been added by then, the text becomes the
     * 'few moments more' message. It fades in only while the status text is still visible.
     */
    private void showLoadingMessage(){
        if (albums.size()>0){
            if (statusText.getVisibility()==View.VISIBLE){
                statusText.startAnimation(AnimationUtils.loadAnimation(instance,R.anim.fade_in));
            }
            statusText.setText(R.string.just_few_moments_more);
        }
    }
  /**
   * Builds one Album per row of the photo album cursor. An album counts as on the SD card when its
   * data path is outside the external storage root. For example, root /storage/emulated/0 and path
   * /storage/1234-5678/DCIM/a.jpg give true. A row with a null path throws in startsWith and is
   * skipped by the catch.
   */
  private void loadAlbums() {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        Cursor cursor = AlbumLoader.getAlbumsCursor(getApplicationContext(), FileType.PHOTO);
        // An empty cursor adds nothing, so showAlbums later shows the no-items text.
        if (cursor.moveToFirst()) {
            //Fetching album columns
            int bucketIdCol = cursor.getColumnIndex("bucket_id");
            int bucketNameCol = cursor.getColumnIndex("bucket_display_name");
            int countCol = cursor.getColumnIndex("count");
            int dataCol = cursor.getColumnIndex("_data");
            int count;
            String bucketId;
            String bucketName;
            String uri;
            String dataPath;
            // Building albums list
            do {

                try {
                    bucketId = cursor.getString(bucketIdCol);
                    bucketName = cursor.getString(bucketNameCol);
                    count = cursor.getInt(countCol);
                    uri = cursor.getString(cursor.getColumnIndex("uri"));
                    dataPath = cursor.getString(dataCol);


                    albums.add(new Album(bucketId,bucketName==null?"Storage":bucketName, uri, dataPath, count,!dataPath.startsWith(storagePath)));

                }
                catch (Exception e){

                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    /**
     * The toast appears only on a fresh start. After recreation with saved state, the failure
     * stays silent.
     */
    private void showLoadError(Bundle savedState) {
        if (savedState == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_getting_albums_list), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Runs on the main thread after loading. With albums, it hides the status text and installs
     * the adapter with this activity as click listener. Otherwise the status text stays visible
     * with the no-items message.
     */
    private void showAlbums() {
        // Setting albums in adapter
        if (albums.size()<1) {

            statusText.setText(R.string.no_items);
        }
        else {
            statusText.setVisibility(View.GONE);
            adapter= new ImageAlbumAdapter(ImageAlbAct.this, albums);
            adapter.setOnItemClickListener(ImageAlbAct.this);
            recyclerView.setAdapter(adapter);


        }
    }
    /**
     * Runs on the loader thread. showAlbums is posted even after a failure, so any albums read
     * before the error, or the no-items text, still appear.
     */
    private void loadAlbumsInBackground(Bundle saved, Handler mHandler) {
        try {
            loadAlbums();
        }
        catch (Exception e){
            runOnUiThread(() -> {
              showLoadError(saved);
            });
        }
       mHandler.post(() -> {
            showAlbums();
        } );
    }

   /**
    * Opens the image grid for the tapped album with its name and bucket id, plus this screen's
    * path and album flag. fromSdCard is true only when the album is off the storage root and SD
    * card access is granted; fromSdCard1 carries the location alone.
    */
   @Override
   public void onItemClick(View view, int pos) {


       this.clickedPosition = pos;
       Intent startURL = new Intent(getApplicationContext(), ImageGridAct.class);
       Album album = albums.get(pos);
       startURL.putExtra("albumName", album.getName());
       startURL.putExtra("bucketId", album.getBucketId());
       startURL.putExtra("currentPath", currentPath);
       startURL.putExtra("fromAlbum", fromAlbum);
       startURL.putExtra("fromSdCard", album.isOnSdCard()&& AppLauncher.hasSdCardAccess);
       startURL.putExtra("fromSdCard1", album.isOnSdCard());
       startActivityForResult(startURL, requestCode);
   }

    /**
     * On an OK result from the grid, this screen finishes as well, so the result travels on to its
     * own caller. Other results keep the album list open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode ==this.requestCode && resultCode == RESULT_OK){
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
        setContentView(R.layout.layout_movie_alb);
        instance=this;
        fromAlbum= getIntent().getBooleanExtra("fromAlbum",false);

        Toolbar toolbar =  findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        int spacing = AppLauncher.dpToPx(this,5);
        int spacing1 = AppLauncher.dpToPx(this,3);


        recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, spacing1,spacing,spacing1));
        statusText = findViewById(R.id.textView2);

        // Created before the delayed message and the loader are started, so neither sees a null
        // list.
        albums=new ArrayList<>();
        // A main-thread handler, captured here so the loader thread can post UI work back.
        Handler mHandler =  new Handler(Looper.getMainLooper());
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.loading_data));
        // new Handler() binds to the current thread's looper, which is the main thread in
        // onCreate.
        new Handler().postDelayed(() -> {
            showLoadingMessage();
        }, 5000);

        ExecutorService loader = Executors.newSingleThreadScheduledExecutor();
        loader.execute(() -> {
            loadAlbumsInBackground(savedInstanceState, mHandler);
        });
        // shutdown lets the single queued load run to the end and then lets the thread exit.
        loader.shutdown();
        try {
            // Without the faceDown preference, sensorManager stays null, and onStart and onStop
            // skip the listener.
            boolean faceDown = prefs.getBoolean("faceDown", false);
            if (faceDown) {
                mode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                // With no accelerometer, this throws after sensorManager is set, and sensor stays
                // null.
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
                // values[2] is acceleration along the axis out of the screen, in m/s². Face down
                // it reads about -9.8, so -9.6 passes the check, while 9.6 (face up) does not.
                final float z = event.values[2];
                // device turned face down
                if (!(z > 9 && z < 10) &&
                        (z > -10 && z < -9)) {

                    // Further face-down readings return here until resetNavigationFlag runs.
                    if (navigated)
                        return;
                    navigated = true;

                    if (mode == 1) {

                        String currentPackageName= prefs.getString("Package_Name",null);
                        Utility.INSTANCE.launchApp(ImageAlbAct.this,currentPackageName);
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
     * Posted a second after onStop, so that returning to this screen lets the face-down action
     * fire again.
     */
    private void resetNavigationFlag() {
        navigated = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the adapter to rebind the album items each time the screen resumes, once the list has
     * been loaded.
     */
    @Override
    public void onResume() {
        if (adapter!=null)
            adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * The listener only runs while the activity is started, paired with the unregister in onStop.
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
            // navigated is cleared one second after the listener is removed, not immediately.
            new Handler().postDelayed(() -> {
                resetNavigationFlag();
            }, 1000);
        } catch (Exception ignored){}
        super.onStop();
    }
}
