/*
 * Lets the user configure the intruder detector and sets up an optional face-down action. Two
 * switches, a retry-count dialog and their clickable rows all write their choices to default
 * shared preferences. Turning the detector on first needs the camera permission. If the "faceDown"
 * preference is set, onCreate picks an accelerometer, and onStart and onStop register and
 * unregister the listener. Once per visit, that listener runs the chosen action when the screen
 * faces down: go to the home screen, launch a stored package, or open a stored URL.
 */
package ws.teltaza;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import ws.teltaza.videoDownloader.Utility;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.raltaDex.AdHelper;
import com.raltaDex.NativeAdListener;

public class SnooperSetAct extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Stays null unless the "faceDown" preference is true, so the null checks in onStart and
	 * onStop skip sensor work entirely when the feature is off.
	 */
	SensorManager sensorManager;
	Sensor sensor;
	/**
	 * Loaded from "selectedPos": 0 goes to the home screen, 1 launches the package in
	 * "Package_Name", and 2 opens the URL in "URL_Name"; any other value does nothing.
	 */
	public int faceDownAction;
	/**
	 * Latches after the first face-down reading so the action fires only once, even though the
	 * sensor keeps reporting while the phone stays flat. It is cleared by resetTriggered after
	 * onStop.
	 */
	boolean triggered;
	String url;
	SharedPreferences prefs;

	private final SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			try {
				// Third axis of the accelerometer, in m/s². Lying face up gives about +9.8 and
				// face down about -9.8, so the test keeps only readings between -10 and -9.
				float z = event.values[2];
				// only reacts when the device lies face down
				if (!(z > 9 && z < 10) && z > - 10 && z < - 9) {
					if (!triggered) {
						triggered = true;
						if (faceDownAction == 1) {
							String value = prefs.getString("Package_Name", null);
							// Failures in the launch, including a null package name, end in the
							// catch below and are ignored.
							Utility.INSTANCE.launchApp(SnooperSetAct.this, value);
						}
						if (faceDownAction == 2) {
							url = prefs.getString("URL_Name", null);
							// A null or malformed "URL_Name" makes parse or startActivity throw,
							// and the empty catch swallows it, so nothing opens.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
						if (faceDownAction == 0) {
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							// NEW_TASK is set on the home intent so the launcher comes up as its
							// own task.
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
						}
					}
				}
			} catch (Exception ignored) {
			}
		}
	};
	SwitchCompat enableSwitch, soundSwitch;
	/**
	 * Saves the detector flag and updates the status text to match, so the label always reflects
	 * the last value written.
	 */
	private void setSelfieEnabled(boolean isEnabled) {
		prefs.edit().putBoolean("isSelfie", isEnabled).apply();
		intruderText.setText(getString(isEnabled ? R.string.intruder_detector_is_turned_on : R.string.intruder_detector_is_turned_off));
	}
	/**
	 * Called after the camera permission is granted. Rechecking the switch fires onCheckedChanged
	 * again, then the captured runnable saves the setting.
	 */
	private static void checkThenRun(CompoundButton buttonView, Runnable runnable){
		buttonView.setChecked(true);
		runnable.run();
	}
	private void resetTriggered() {
		triggered = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.shutter_btn) {
			prefs.edit().putBoolean("isMute", isChecked).apply();
		} else if (id == R.id.enable_btn) {
			boolean havePermission = hasPermission(Manifest.permission.CAMERA);
			Runnable runnable = () -> setSelfieEnabled(isChecked);
			// Enabling without permission reverts the switch to off at once, so it only shows on
			// after the grant callback. Turning off never needs the permission.
			if (!havePermission && isChecked) {
				buttonView.setChecked(false);
				askPermission(() -> checkThenRun(buttonView, runnable), false, Manifest.permission.CAMERA);
			} else runnable.run();
		}
	}
	/**
	 * The dialog index is 0-based, so it is stored as a count from 1 to 5. For example, picking "3
	 * times" gives which = 2 and saves tryCount = 3.
	 */
	private void saveTryCount(DialogInterface dialogInterface, int which) {
		tryCountText.setText((which + 1) + getString(R.string.times));
		prefs.edit().putInt("tryCount", which + 1).apply();
	}
	TextView tryCountText;
	public void showTryCountDialog() {
		// Position i in this array is saved as tryCount i + 1 by saveTryCount.
		final String[] strings = {"1 times", "2 times", "3 times", "4 times", "5 times"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert);
		builder.setTitle(R.string.wrong_attempts);
		builder.setItems(strings, this::saveTryCount).create().show();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.rlEnable) {
			// Flipping a switch here fires onCheckedChanged, so a tap on a row saves the
			// preference the same way a tap on the switch does.
			enableSwitch.setChecked(!enableSwitch.isChecked());
		} else if (id == R.id.rlSound) {
			soundSwitch.setChecked(!soundSwitch.isChecked());
		} else if (id == R.id.rl_tryCount) {
			showTryCountDialog();
		}
	}

	TextView intruderText;
	View soundRow, enableRow;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snooper_setting);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		intruderText = findViewById(R.id.tvIntruder);
		// The detector only shows as on if both the camera permission is held and "isSelfie" is
		// true, which defaults to true.
		boolean isCheck = hasPermission(Manifest.permission.CAMERA) && prefs.getBoolean("isSelfie",true);
		intruderText.setText(getString(isCheck ? R.string.intruder_detector_is_turned_on : R.string.intruder_detector_is_turned_off));
		tryCountText = findViewById(R.id.tvCount);
		// Defaults to 3 when the user has never picked a count.
		tryCountText.setText(prefs.getInt("tryCount", 3) + " times");
		enableSwitch = findViewById(R.id.enable_btn);
		soundSwitch = findViewById(R.id.shutter_btn);
		// Both switches are set before their listeners are attached, so restoring state here does
		// not write back to preferences.
		enableSwitch.setChecked(isCheck);
		boolean isMute = prefs.getBoolean("isMute", true);
		soundSwitch.setChecked(isMute);
		enableSwitch.setOnCheckedChangeListener(this);
		soundSwitch.setOnCheckedChangeListener(this);
		enableRow = findViewById(R.id.rlEnable);
		soundRow = findViewById(R.id.rlSound);
		findViewById(R.id.rl_tryCount).setOnClickListener(this);
		enableRow.setOnClickListener(this);
		soundRow.setOnClickListener(this);
		try {
			if (prefs.getBoolean("faceDown", false)) {
				faceDownAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				// First accelerometer in the list. If none exists, get(0) throws and the catch
				// leaves sensor null.
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			}
		} catch (Exception ignored) {
		}
		AdHelper.showNativeAd(this, this, findViewById(R.id.adLayout),true,new NativeAdListener() {
			@Override
			public void onAdClicked() {
				// Sets the shared skipLock flag before the ad opens outside this screen.
				MyApplication.skipLock = true;
			}

			@Override
			public void onAdFailed() {
				NativeAdListener.super.onAdFailed();
			}

			@Override
			public void onAdLoaded(NativeAd ad, MediaView mediaView) {
				NativeAdListener.super.onAdLoaded(ad, mediaView);
			}

		}, com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("allNativeDark"), false);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onStart() {
		try {
			if (sensorManager != null) {
				// 3 is SensorManager.SENSOR_DELAY_NORMAL.
				sensorManager.registerListener(sensorListener, sensor, 3);
			}
		} catch (Exception ignored) {
		}
		super.onStart();
	}

	protected void onStop() {
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
			// The latch is cleared one second after the screen stops, which re-arms the face-down
			// action for the next time this screen starts.
			new Handler().postDelayed(this::resetTriggered, 1000);
		} catch (Exception ignored) {
		}
		super.onStop();
	}
}
