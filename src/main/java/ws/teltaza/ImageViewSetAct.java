/*
 * A slideshow settings screen that shows the stored interval and transition from the default
 * SharedPreferences and lets the user change either one through a pick-list dialog that saves the
 * choice at once. When ads are enabled it loads a native ad asynchronously and puts it into a
 * container once it arrives. If the "faceDown" preference is set, an accelerometer listener is
 * active from onStart to onStop, and the first face-down reading runs the action stored under
 * "selectedPos". Swiping from the left edge or pressing the home arrow closes the screen.
 */
package ws.teltaza;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.customview.widget.ViewDragHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.ixlevia.widget.ShineButton;
import com.swipebacklayout.SwipeBackBaseActivity;
import ws.teltaza.videoDownloader.Utility;

import java.util.ArrayList;
import java.util.List;

public class ImageViewSetAct extends SwipeBackBaseActivity implements View.OnClickListener {
    private NativeAd nativeAd;
    private LinearLayout adContainer;
    private View adView;
    TextView intervalText, transitionText;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Only the position is stored under "trans", so the order of these names must match the stored
     * ints; inserting a name shifts the label for every saved value.
     */
    CharSequence[] transitionNames = {"None", "Random", "Accordion", "Background To Foreground", "Cube Out", "Depth Page", "Draw From Back", "Flip Horizontal", "Flip Vertical", "Foreground To Background", "Rotate Down", "Rotate Up", "Stack", "Tablet Transformer", "Zoom In", "ZoomOut Slide", "Zoom Out"};

    SensorManager sensorManager;
    Sensor faceDownSensor;
    String url;
    /**
     * Chooses what a face-down flip does: 0 opens the home screen, 1 launches the package stored
     * under "Package_Name", 2 opens "URL_Name".
     */
    public int selectedMode;
    /**
     * Once triggered is true, later face-down readings do nothing; nothing in this class clears
     * it, so each instance acts at most once.
     */
    boolean triggered, openedUrl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iv_sett);
        getSwipeBackLayout().setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);

        // One editor serves both dialogs, and each selection commits its own key.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        if (AppLauncher.shouldShowAds(prefs))
            loadAd();


        setSupportActionBar(findViewById(R.id.toolbar));

        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rlTrans).setOnClickListener(this);

        intervalText = findViewById(R.id.tvIntervalTime);
        transitionText = findViewById(R.id.tvTrans);

        intervalText.setTypeface(AppLauncher.typeface);
        ((TextView) findViewById(R.id.tvInterval)).setTypeface(AppLauncher.typeface);
        ((TextView) findViewById(R.id.tvTransition)).setTypeface(AppLauncher.typeface);

        // A stored 8 is shown as "8 sec"; with nothing stored, the default 2 gives "2 sec".
        intervalText.setText(prefs.getInt("interval", 2) + " sec");
        // The stored index must lie between 0 and 16, the positions of transitionNames, or this
        // lookup throws.
        transitionText.setText(transitionNames[prefs.getInt("trans", 0)]);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // If there is no accelerometer, get(0) on the empty list throws and the catch swallows it,
        // so the screen still opens.
        try {
            boolean face = prefs.getBoolean("faceDown", false);
            if (face) {
                selectedMode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Detaches the ad from any earlier views, then inflates a fresh row into the container, adds
     * the ad-choices view in front, fills in the title and call to action, and registers the views
     * that react to taps.
     */
    private void showNativeAd(NativeAd nativeAd1) {
        nativeAd1.unregisterView();

        adContainer = findViewById(R.id.native_ad_container);
        adView = LayoutInflater.from(this).inflate(R.layout.native_row_layout, adContainer, false);
        adContainer.addView(adView);

        adView.findViewById(R.id.ivCloseAd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing drops the whole ad row from the container.
                adContainer.removeAllViews();
            }
        });


        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(
                getApplicationContext(),
                nativeAd1, true);
        adChoicesContainer.addView(adChoicesView, 0);


        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        ShineButton nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);


        nativeAdTitle.setText(nativeAd1.getAdvertiserName());
        // INVISIBLE keeps the button's space, so the layout does not shift when there is no call
        // to action.
        nativeAdCallToAction.setVisibility(nativeAd1.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd1.getAdCallToAction());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeAd1.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * intervalItems and intervalValues are parallel arrays: position 4 shows "20 sec" and stores
     * 20. On API 21 and above the dialog uses the Material light alert theme; older devices get
     * the default.
     */
    @TargetApi(21)
    private void showIntervalDialog() {
        final CharSequence[] intervalItems = {"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        final int[] intervalValues = {1, 2, 4, 8, 20, 40, 60};
        AlertDialog.Builder alertIntervalBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertIntervalBuilder = new AlertDialog.Builder(
                    this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else {
            alertIntervalBuilder = new AlertDialog.Builder(this);
        }
        alertIntervalBuilder.setTitle("Select Slideshow Interval");
        alertIntervalBuilder.setItems(intervalItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                intervalText.setText(intervalItems[position]);
                prefsEditor.putInt("interval", intervalValues[position]);
                // commit writes synchronously, so the new value is stored before the next screen
                // reads it.
                prefsEditor.commit();
            }
        });
        AlertDialog alert = alertIntervalBuilder.create();
        alert.show();


    }

    /**
     * Position 4, "Cube Out", is stored as 4, and onCreate maps it back through the same array.
     */
    @TargetApi(21)
    private void showTransitionDialog() {
        AlertDialog.Builder alertTransBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            alertTransBuilder = new AlertDialog.Builder(
                    this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            alertTransBuilder = new AlertDialog.Builder(this);
        alertTransBuilder.setTitle("Select Transition");
        alertTransBuilder.setItems(transitionNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                transitionText.setText(transitionNames[position]);
                prefsEditor.putInt("trans", position);
                prefsEditor.commit();
            }
        });
        AlertDialog alert = alertTransBuilder.create();
        alert.show();


    }

    /**
     * values[2] is acceleration along the screen's axis in m/s². Lying face up reads about +9.8,
     * so the first band does nothing. Face down reads about -9.8. Tilted readings outside both
     * bands are ignored.
     */
    private SensorEventListener faceDownListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float z = event.values[2];
            if (z > 9 && z < 10) {
            } else if (z > -10 && z < -9) {
                // Device turned face down
                if (!triggered) {
                    // The flag is set before any action starts, so quick repeated readings while
                    // the new screen opens cannot fire twice.
                    triggered = true;
                    if (selectedMode == 1) {
                        String pkgname = prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(getApplicationContext(), pkgname);
                    }
                    if (selectedMode == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        openedUrl = true;
                        selectedMode = 2;
                    }

                    // NEW_TASK with the HOME category brings up the launcher and leaves this
                    // activity in the background.
                    if (selectedMode == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);

                    }
                }
            }

        }
    };


    /**
     * Loading is asynchronous. onAdLoaded shows the ad only if it is still the current one, and
     * errors are only logged, so the container stays empty.
     */
    private void loadAd() {
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.e("123456", "onError: " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeAd == null || nativeAd != ad) {
                    // Ignore callbacks for an ad other than the current one
                    return;
                }
                showNativeAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Dispatches the two settings rows registered in onCreate; other ids fall through and do
     * nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlTrans:
                showTransitionDialog();
                break;
            case R.id.rl_interval:
                showIntervalDialog();
                break;
        }

    }

    /**
     * Registration only happens when onCreate set up the sensor, and it is paired with
     * unregistering in onStop, so events arrive only while the screen is visible.
     */
    @Override
    protected void onStart() {
        try {
            if (sensorManager != null) {
                sensorManager.registerListener(faceDownListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onStart();

    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
        } catch (Exception e) {
        }
        // Plays the exit animation when leaving the screen.
        overridePendingTransition(0, R.anim.anim_exit);

        super.onStop();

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

    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.anim_exit);
        super.onPause();

    }


}
