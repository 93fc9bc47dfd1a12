/*
 * Picks a destination folder inside the vault and moves the files named in "listItems" there from
 * "srcFolder". The vault root comes from AppLauncher.vaultPath, or, if that is unset, from
 * "fromFake", which selects FVault or lockerVault. FolderLoadTask fills the grid. Tapping a folder
 * whose name differs from the source asks for confirmation, then MoveFilesTask runs and, when
 * done, sets RESULT_OK, resets the vault root and finishes. A face-down accelerometer action works
 * as on the other settings screens, re-armed in each onStart.
 */
package ws.teltaza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.customview.widget.ViewDragHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.callbacks.FolderLoadListener;
import com.callbacks.MoveListener;
import com.models.FolderItem;
import com.swipebacklayout.SwipeBackBaseActivity;
import com.vault.tasks.FolderLoadTask;
import com.vault.tasks.MoveFilesTask;
import ws.teltaza.videoDownloader.Utility;

import app.adapters.FolderGridAdapter;
import ellanex.surfer.util.FontUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoveFileAct extends SwipeBackBaseActivity implements AdapterView.OnItemClickListener {
	GridView gridView;
	String srcFolder,srcName;
	TextView loadingText;

    ArrayList<String> listItems;

    SensorManager sensorManager;
    Sensor faceDownSensor;
    String url;
    public int selectedMode;
    boolean triggered;
    SharedPreferences prefs;
    /**
     * isOldFirst sets the grid's sort order and whether the file list is reversed before moving.
     * fromFake selects which vault root is used.
     */
    boolean isOldFirst,fromFake;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        fromFake = getIntent().getBooleanExtra("fromFake",false);
		setContentView(R.layout.layout_movefile);
        getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        setSupportActionBar(findViewById(R.id.toolbar));

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        isOldFirst = prefs.getBoolean("isOldFirst",false);

        // The same list object goes to MoveFilesTask and may be reversed in place before that.
        listItems = getIntent().getStringArrayListExtra("listItems");

        loadingText=findViewById(R.id.tvLoading);

        srcFolder=getIntent().getStringExtra("srcFolder");
        // A vaultPath already set elsewhere is kept as the grid's root. When it is unset, fromFake
        // true gives getFilesDir() + "/FVault".
        if (AppLauncher.vaultPath == null) {
            if (!fromFake)
                AppLauncher.vaultPath = getFilesDir() + "/lockerVault";
            else
                AppLauncher.vaultPath = getFilesDir() + "/FVault";
        }

		if (AppLauncher.vaultPath == null) {
            AppLauncher.vaultPath = getFilesDir() + "/lockerVault";
		}

		// The source is compared by its last path segment: "/x/lockerVault/Trip" gives "Trip".
		srcName=new File(srcFolder).getName();
		// onStart shows the loading text. onLoaded binds a FolderItem adapter to the grid and
		// either hides the text or shows "No Folders" when the list is empty.
		new FolderLoadTask(getApplicationContext(), AppLauncher.vaultPath).start(new FolderLoadListener() {
			
			@Override
			public void onLoaded(ArrayList<?> list) {
				gridView = findViewById(R.id.gridView1);
				gridView.setOnItemClickListener(MoveFileAct.this);
				FolderGridAdapter cursorAdapter=new FolderGridAdapter(MoveFileAct.this, (List<FolderItem>) list, isOldFirst);
				gridView.setVisibility(View.VISIBLE);
				gridView.setAdapter(cursorAdapter);
				if(list.size()>0)
				loadingText.setVisibility(View.GONE);
				else{
					loadingText.setVisibility(View.VISIBLE);
					loadingText.setText("No Folders");
				}
			}
			
			@Override
			public void onStart() {
				loadingText.setVisibility(View.VISIBLE);
				
			}
		});

        // Sensor setup failures, such as no accelerometer, are swallowed, leaving the face-down
        // feature off.
        try {

            boolean face = prefs.getBoolean("faceDown", false);
            if (face) {
                selectedMode = prefs.getInt("selectedPos", 0);


                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);

            }
        }
        catch (Exception e)
        {

        }

	}
	
	
	/**
	 * Only names are compared, so any folder with the same name as the source is refused.
	 * Otherwise the d_delete layout is reused as a confirmation dialog, with rlDelete as confirm
	 * and rlCancel as cancel.
	 */
	@TargetApi(21)
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		 final FolderItem pvh = (FolderItem) parent.getItemAtPosition(position);
		     final String folderPath=pvh.path;
		     if(srcName.equals(pvh.name))
		     {
		Toast.makeText(getApplicationContext(), "source and destination folders can not be same", Toast.LENGTH_LONG).show();
		     }
		     else
		     {
			 final Dialog dialog = new Dialog(MoveFileAct.this, R.style.CustomDialogTheme);
			 LayoutInflater i = getLayoutInflater();
			 View v = i.inflate(R.layout.d_delete, null);
			 ((TextView)v.findViewById(R.id.textView1)).setTypeface(FontUtil.headingTypeface(this));
			 ((TextView)v.findViewById(R.id.tv_dialogText)).setTypeface(FontUtil.bodyTypeface(this));
			 ((TextView)v.findViewById(R.id.tvCancel)).setTypeface(FontUtil.headingTypeface(this));
			 ((TextView)v.findViewById(R.id.tvOk)).setTypeface(FontUtil.headingTypeface(this));
			 ((TextView)v.findViewById(R.id.tv_dialogText)).setText("Are you sure you want to move files(s) from \""+srcName+"\" to \""+pvh.name+"\" Folder?");
             ((TextView)v.findViewById(R.id.textView1)).setText("Confirm");

			 dialog.setContentView(v);
             v.findViewById(R.id.rlDelete).setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
				dialog.dismiss();

                     // Reverses the shared list in place when the newest-first order is active,
                     // before it is handed to the task.
                     if (!isOldFirst){
                         Collections.reverse(listItems);
                     }
				new MoveFilesTask(MoveFileAct.this,srcFolder,folderPath,listItems).start(new MoveListener() {
							
							@Override
							public void onMoved(String msg) {
								// The caller sees RESULT_OK, and vaultPath is reset to this mode's
								// root whatever it was before. The toast uses the application
								// context because the activity is already finishing.
								MoveFileAct.this.setResult(Activity.RESULT_OK);
								if(!fromFake)
									AppLauncher.vaultPath=getFilesDir()+"/lockerVault";
								else
									AppLauncher.vaultPath=getFilesDir()+"/FVault";
								MoveFileAct.this.finish();

                                Toast.makeText(getApplicationContext(), "file(s) Moved", Toast.LENGTH_LONG).show();
							}
						});
			 	
                 }
             });
             v.findViewById(R.id.rlCancel).setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     dialog.dismiss();
                 }
             });
     			dialog.show();
		     }
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns RESULT_CANCELED, so the caller can tell that nothing was moved.
	 */
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

    /**
     * Same bands as the other screens: about -9.8 on z means face down. The whole handler sits in
     * a try, so a failing launch or intent is swallowed.
     */
    private SensorEventListener faceDownListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try{
                float z = event.values[2];
                if (z > 9 && z < 10) {
                } else if (z > -10 && z < -9) {
                    // Device turned face down
                    if (!triggered) {
                        // Set before acting, so several readings in a row run the action only once
                        // until onStart clears the flag.
                        triggered = true;
                        if (selectedMode == 1 ) {
                            String pkgname = prefs.getString("Package_Name", null);
                            Utility.INSTANCE.launchApp(getApplicationContext(), pkgname);

                        }
                        if (selectedMode == 2 ) {
                            url = prefs.getString("URL_Name", null);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                        // Mode 0 sends the user to the launcher in a new task.
                        if (selectedMode == 0 ) {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);

                        }
                    }
                }

            }
            catch (Exception e)
            {

            }



        }
    };

    @Override
    protected void onStart() {
        // Back on this screen, the next face-down flip acts again.
        triggered = false;
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();

    }

    /**
     * Unregistering here stops face-down actions while the screen is not visible; onStart
     * registers the listener again.
     */
    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception e) {
        }
        super.onStop();

    }


    /**
     * Exit animation for leaving this screen.
     */
    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.anim_exit);
        super.onPause();

    }

}
