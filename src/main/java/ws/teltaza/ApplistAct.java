/*
 * Shows the installed-app list, where the user taps rows to lock or unlock apps, and writes each
 * change to the AppLockStore right away. On pause it decides whether the CurrentAppDetectServ
 * watcher runs. onCreate wires the adapter, the quick-unlock banner, the new-app switch, an
 * optional face-down accelerometer and a native ad. onResume shows either the one-time password
 * dialog or a dialog asking for usage access and overlay permission. Shared preferences carry the
 * state between these steps: isQuickUnlocked, tempDisabled, startApplock, isShownPassword and the
 * face-down choice.
 */
package ws.teltaza;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltaDex.AdHelper;
import com.raltaDex.NativeAdListener;
import com.services.CurrentAppDetectServ;
import com.services.UsageDemoServ;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import adapters.AppListAdapter;

import data.AppLockStore;

import listeners.AdsLoadedListener;

import models.AppItem;

import ws.teltaza.videoDownloader.Utility;

import helper.ActionConstants;
import utils.AppLockUtil;
import utils.PermissionDialogs;

/**
 * Acts as the adapter's click and load listener, and also receives loaded ad items, which it
 * splices into the adapter's own list.
 */
public class ApplistAct extends BaseActivity implements AppListAdapter.OnItemClickListener, AppListAdapter.OnLoadListener, AdsLoadedListener {

    AppListAdapter adapter;

    TextView statusText;
    private AlertDialog usageDialog;
    boolean canShowPermission;

    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Static reference to the most recently created activity; in this file it is only assigned, in
     * onCreate.
     */
    public static ApplistAct instance;

    /**
     * One-shot gate for the face-down action: the first face-down reading sets it so later
     * readings return early, and it is reset to false one second after onStop.
     */
    boolean sensorTriggered;
    /**
     * Face-down action read from prefs only when faceDown is on: 0 goes to the home screen, 1
     * launches the stored package, 2 opens the stored URL.
     */
    public int selectedPos;
    String url;

    View disabledLayout;
    /**
     * Mirrors the isQuickUnlocked preference; the menu item and the banner button flip it, and
     * updateQuickUnlockUi persists it.
     */
    boolean quickUnlocked;
    MenuItem unlockItem;

    AppLockStore lockHelper;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    RecyclerView recyclerView;
    /**
     * Set once the overlay switch is used, so onResume treats overlay as granted for the rest of
     * this activity's life even if the system check still reports it missing.
     */
    boolean overlayEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        canShowPermission = prefs.getBoolean("canShowPermission", true);
        setContentView(R.layout.layout_app_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(R.string.applock);
        instance = this;

        disabledLayout = findViewById(R.id.llDisabled);
        quickUnlocked = prefs.getBoolean("isQuickUnlocked", false);
        // The banner is visible while quick unlock is on, so reopening the screen restores the
        // state that updateQuickUnlockUi committed.
        disabledLayout.setVisibility(quickUnlocked ? View.VISIBLE : View.GONE);

        findViewById(R.id.btnEnable).setOnClickListener(this::toggleQuickUnlock);
        SwitchCompat newAppSwitch = findViewById(R.id.switch_insta_lock);
        newAppSwitch.setChecked(prefs.getBoolean("instaLock", false));
        // Persists each toggle of the new-app switch straight to instaLock with apply, which
        // writes asynchronously.
        newAppSwitch.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("instaLock", checked).apply());

        statusText = findViewById(R.id.textView2);

        // Single editor reused by every later commit in this activity.
        editor = prefs.edit();
        recyclerView = findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AppListAdapter(this);

        adapter.setOnItemClickListener(this);
        // toggleAll receives the adapter's whole list and flips every row at once.
        adapter.setOnToggleAllListener(this::toggleAll);

        recyclerView.setAdapter(adapter);
        adapter.setOnLoadListener(this);

        lockHelper = AppLockStore.getInstance(this);

        // make sure the package installer is listed
        String packageInstaller;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //if Marshmallow or greater
            packageInstaller = "com.google.android.packageinstaller";
        } else {
            packageInstaller = "com.android.packageinstaller";
        }
        lockHelper.addApp(packageInstaller, 0);

        // add system UI by default
        String systemUi = "com.android.systemui";
        lockHelper.addApp(systemUi, 0);
        // Face-down support is set up only when the faceDown preference is on; otherwise
        // sensorManager stays null and onStart and onStop skip registration. get(0) throws on a
        // device with no accelerometer, and the catch leaves sensor unset.
        try {
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                if (sensorManager != null) {
                    sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                }
            }

        } catch (Exception ignored) {

        }
        FrameLayout layout = findViewById(R.id.adLayout);
        // showNativeAd returns whether an ad was placed in the container; a click on the ad sets
        // MyApplication.skipLock, and the dark style flag comes from the allNativeDark Remote
        // Config key.
        boolean adShown = AdHelper.showNativeAd(this, this, layout, false, new NativeAdListener() {
            @Override
            public void onAdClicked() {
                MyApplication.skipLock = true;
            }
        }, FirebaseRemoteConfig.getInstance().getBoolean("allNativeDark"), false);
        // The container is hidden when no ad was placed, so it takes no space.
        if (!adShown) {
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_apps, menu);
        unlockItem = menu.findItem(R.id.action_unlock);
        // The menu title and icon follow the saved quick-unlock state; unlockItem is kept so
        // updateQuickUnlockUi can change them later.
        unlockItem.setTitle(getString(quickUnlocked ? R.string.quick_lock_all : R.string.quick_unlock_all));
        unlockItem.setIcon(quickUnlocked ? R.drawable.lock : R.drawable.unlock_all);
        // Reloads prefs and the editor if they are not set yet, because updateQuickUnlockUi and
        // onPause commit through editor.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            editor = prefs.edit();
        }

        return true;
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadComplete() {
        // The status text stays visible until the adapter reports that loading is done.
        statusText.setVisibility(View.GONE);
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_unlock) {
            // The menu action follows the same path as the banner button in toggleQuickUnlock.
            quickUnlocked = !quickUnlocked;
            updateQuickUnlockUi();
        } else if (id == R.id.action_applock_settings) {
            Intent intent = new Intent(getApplicationContext(), SettingsNewActivity.class);
            intent.putExtra("fromAppList", true);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // True when the store holds at least one locked app; also false when lockHelper is null.
        boolean anyItemGreaterThanZero = (lockHelper != null && lockHelper.getLockedApps().size() > 0);
        // Decides the watcher's state on every pause unless tempDisabled is set; in that case the
        // service and startApplock are left as they are. Quick unlock takes priority over the lock
        // list: while it is on, the service is stopped even if apps are locked. Each branch
        // commits startApplock synchronously before it starts or stops CurrentAppDetectServ.
        if (!prefs.getBoolean("tempDisabled", false)) {
            if (prefs.getBoolean("isQuickUnlocked", false)) {
                editor.putBoolean("startApplock", false);
                editor.commit();
                sendBroadcast(new Intent(ActionConstants.ACTION_STOP_SERVICE));
                Intent stopServiceIntent = new Intent(getApplicationContext(), CurrentAppDetectServ.class);
                stopService(stopServiceIntent);
            } else {
                if (anyItemGreaterThanZero) {
                    editor.putBoolean("startApplock", true);
                    editor.commit();
                    startService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));
                    // setPackage limits the start broadcast to this app's own package.
                    sendBroadcast(new Intent(ActionConstants.ACTION_START_LOCK).setPackage(getPackageName()));
                } else {
                    editor.putBoolean("startApplock", false);
                    editor.commit();
                    sendBroadcast(new Intent(ActionConstants.ACTION_STOP_SERVICE));
                    Intent stopServiceIntent = new Intent(getApplicationContext(), CurrentAppDetectServ.class);
                    stopService(stopServiceIntent);
                }
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        //check if the permissions are granted, otherwise open the dialog again

        if (usageDialog != null && usageDialog.isShowing()) {
            usageDialog.dismiss();
        }
        boolean finalOverlay = false;
        boolean isOverlayGranted = AppLockUtil.canDrawOverlays(this);
        boolean isUsageGranted = PermissionDialogs.hasUsageAccess(this);
        // Overlay counts as granted when the system reports it, or when the user already tapped
        // the overlay switch in this activity.
        if (!isOverlayGranted && !overlayEnabled) {
            finalOverlay = false;
        } else {
            finalOverlay = true;
        }
        // With both permissions in place, the password dialog is shown until its OK button sets
        // isShownPassword.
        if (finalOverlay && isUsageGranted) {
            boolean hasShownPassword = prefs.getBoolean("isShownPassword", false);
            if (!hasShownPassword) {
                showPasswordDialog();
            }
        } else {
            // Otherwise a non-cancelable dialog offers one switch per permission, and its close
            // control leads to showWarningDialog.
            View dialoglayout = LayoutInflater.from(this).inflate(R.layout.dailog_usage_perm, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert);

            builder.setView(dialoglayout
            ).setCancelable(false);
            usageDialog = builder.create();
            usageDialog.show();

            dialoglayout.findViewById(R.id.close_applock).setOnClickListener(this::showWarningDialog);
            TextView txtPermissionType = dialoglayout.findViewById(R.id.textViewPermissionType);
            txtPermissionType.setText(R.string.enable_usage_access);

            SwitchCompat usageSwitch = dialoglayout.findViewById(R.id.switch_applock);
            usageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> ApplistAct.this
                    .onUsageSwitchChanged(usageSwitch, buttonView, isChecked));
            View layout_applock = dialoglayout.findViewById(R.id.layout_applock);
            View layout_overlay = dialoglayout.findViewById(R.id.layout_overlay);
            layout_applock.setOnClickListener(v -> checkAppLockSwitch(usageSwitch, v));

            SwitchCompat overlaySwitch = dialoglayout.findViewById(R.id.switch_overlay);
            overlaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> ApplistAct.this
                    .onOverlaySwitchChanged(buttonView, isChecked));
            layout_overlay.setOnClickListener(v -> checkSwitchOnClick(overlaySwitch, v));

            // For a permission that is already granted, the listener is removed before the switch
            // is checked, so setChecked does not open settings again; the row is also made
            // unclickable.
            if (isUsageGranted) {
                layout_applock.setClickable(false);
                usageSwitch.setOnCheckedChangeListener(null);
                usageSwitch.setChecked(true);
            }
            if (finalOverlay) {
                layout_overlay.setClickable(false);
                overlaySwitch.setOnCheckedChangeListener(null);
                overlaySwitch.setChecked(true);
            }
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        try {
            if (sensorManager != null) {
                // Registers only when face-down support was set up in onCreate.
                sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {

        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(faceDownListener);
            }
            // The trigger is cleared one second after stopping. A face-down action that takes the
            // user away from this screen therefore becomes available again.
            new Handler().postDelayed(this::resetSensorTrigger, 1000);
        } catch (Exception ignored) {

        }
        // Each stop tells local receivers of update_notification_list to refresh, passing message
        // update_now.
        broadcastListUpdate();
        super.onStop();
    }

    /**
     * Tapping the usage row checks its switch, which runs onUsageSwitchChanged through the
     * listener set in onResume.
     */
    private static void checkAppLockSwitch(SwitchCompat switch_applock, View v) {

        switch_applock.setChecked(true);
    }

    /**
     * Hides the permission dialog and asks for confirmation. Retry shows the same usageDialog
     * again, and Cancel leaves both dialogs closed.
     */
    private void showWarningDialog(View v) {
        usageDialog.dismiss();
        final Context context = this;
        new AlertDialog
                .Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.applock_warning)
                .setPositiveButton(R.string.retry, (dialog, which) -> showUsageDialog(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void showUsageDialog(DialogInterface dialog, int which) {
        usageDialog.show();
    }

    /**
     * Any change of the usage switch opens the usage access settings; the switch is then set back
     * to unchecked.
     */
    private void onUsageSwitchChanged(SwitchCompat usageSwitch, CompoundButton buttonView, boolean isChecked) {
        openUsageAccessSettings();
        usageSwitch.setChecked(false);
    }

    /**
     * Tapping the overlay row checks its switch, which requests the overlay permission through
     * onOverlaySwitchChanged.
     */
    private static void checkSwitchOnClick(SwitchCompat switch_overlay, View v) {
        switch_overlay.setChecked(true);
    }

    private void broadcastListUpdate() {
        Intent updateList = new Intent("update_notification_list");
        updateList.putExtra("message", "update_now");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateList);
    }

    private void resetSensorTrigger() {
        sensorTriggered = false;
    }

    /**
     * Fallback from the usage-access error dialog that opens the general settings screen. skipLock
     * is set before leaving and reset if the launch throws.
     */
    private void openSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            MyApplication.skipLock = true;
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivityForResult(intent, 365);
        } catch (Exception e) {
            MyApplication.skipLock = false;
            Toast.makeText(ApplistAct.this, getString(R.string.unable_to_open_setting), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cancel in the error dialog closes this screen, which also requests an interstitial through
     * finish, and shows the without_usage_access_settings toast.
     */
    private void exitWithoutUsageAccess(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
        Toast.makeText(ApplistAct.this, getString(R.string.without_usage_access_settings), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAdsLoaded(ArrayList<?> appslist) {
        // insert the loaded items every ten positions, starting at position eight
        List<AppItem> apps = adapter.items;
        // Example with 25 rows and 3 ad items: items go in at 8 (size becomes 26) and at 18 (size
        // 27). The third item needs a size above 28, so it is dropped, as is any item after it,
        // because adPosition only advances on an insertion. A list of 8 rows or fewer gets no ads.
        int adPosition = 8;
        boolean updateNeeded = false;
        for (Object o : appslist) {
            if (apps.size() > adPosition) {
                apps.add(adPosition, (AppItem) o);
                adPosition += 10;
                updateNeeded = true;
            }
        }
        if (updateNeeded) {
            // The list is refreshed only when something was inserted.
            adapter.refreshList();
        }
    }

    /**
     * Builds a custom bottom toast with styled text; if building the custom view throws, a plain
     * toast with the same string is shown instead.
     */
    public void showPermissionToast() {
        try {
            LayoutInflater toast_li = LayoutInflater.from(this);
            View v_toast = toast_li.inflate(R.layout.layout_permission_toast, null);
            TextView tvTitle = v_toast.findViewById(R.id.textView1);
            tvTitle.setText(ActionConstants.toStyledText(getString(R.string.tempvalue)));
            final Toast toast = new Toast(ApplistAct.this);
            toast.setView(v_toast);
            toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.tempvalue), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Leaves for the usage access screen with skipLock set, and resets it if the launch fails. If
     * overlays are already allowed, UsageDemoServ is started with showIcon true at the same time;
     * otherwise showPermissionToast runs. If the settings screen cannot be opened, a dialog offers
     * general settings or leaving this screen.
     */
    public void openUsageAccessSettings() {
        // Code to open Usage Access settings
        try {
            MyApplication.skipLock = true;
            Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            usageAccessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(usageAccessIntent, 365);
            if (AppLockUtil.canDrawOverlays(ApplistAct.this)) {
                Intent usageStatIntent = new Intent(getApplicationContext(), UsageDemoServ.class);
                usageStatIntent.putExtra("showIcon", true);
                startService(usageStatIntent);
            } else {
                showPermissionToast();
            }

        } catch (Exception e) {
            MyApplication.skipLock = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(ApplistAct.this, R.style.Theme_MaterialComponents_Light_Dialog_Alert);
            builder.setTitle(R.string.need_action);
            builder.setMessage(R.string.unable_to_redirect_to_usage_access_setting);

            builder.setPositiveButton(R.string.settings, (dialog, which) -> openSettings(dialog, which));

            builder.setNegativeButton(R.string.cancel, (dialog, which) -> exitWithoutUsageAccess(dialog, which));

            builder.create().show();
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        final ImageView img = v.findViewById(R.id.applist_item_image);
        final AppItem app = adapter.getItem(position);
        // Rows that are not lockable ignore taps. The model flag and the store (1 locked, 0
        // unlocked) change at once, but the icon background switches only when the animation ends.
        if (app.isLockable()) {
            app.locked = !app.locked;
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_appicon);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    img.setBackgroundResource(app.locked ? R.drawable.lock : R.drawable.unlock);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            img.startAnimation(anim);
            lockHelper.setLockState(app.packageName, app.locked ? 1 : 0);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the home button and the usage-access exit path, also asks
        // AdHelper for an interstitial after super.finish().
        AdHelper.showInterstitial(this, null);
    }

    private void showPasswordDialog() {
        final Dialog passwordDialog = new Dialog(this, R.style.CustomDialogThemeWidthNinety);
        View dialogView = getLayoutInflater().inflate(R.layout.d_your_password, null);
        passwordDialog.setContentView(dialogView);
        TextView appLockTag = dialogView.findViewById(R.id.tvPassword);
        TextView appLockPassword = dialogView.findViewById(R.id.tvPassword_);
        TextView passwordDisplayed = dialogView.findViewById(R.id.tvPassword1_);
        appLockTag.setText(R.string.your_app_lock_password_same_clock);
        // Falls back to the literal 1010 when no passcode value is stored.
        final String password = prefs.getString("passcode", "1010");
        appLockPassword.setText(R.string.your_app_lock_password_is);
        passwordDisplayed.setText(password);

        // Remind closes the dialog and shows the PIN in a toast, but does not set isShownPassword,
        // so the dialog returns on the next resume.
        dialogView.findViewById(R.id.rlRemind).setOnClickListener(v -> {
            showRememberPinToast(passwordDialog, password, v);
        });

        // Find the OK button
        Button okButton = dialogView.findViewById(R.id.tvOk);
        okButton.setEnabled(false);
        final CharSequence btnText = okButton.getText();
        // Start a CountDownTimer to enable the button after 3 seconds
        new CountDownTimer(3000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                okButton.setText(String.format(Locale.getDefault(), "%s (%d)", btnText, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
            }

            @Override
            public void onFinish() {
                okButton.setEnabled(true);
                okButton.setText(btnText);
                okButton.setTextColor(Color.BLACK);
            }
        }.start();

        // OK is the only path that sets isShownPassword, so only OK stops the dialog from
        // returning on later resumes.
        okButton.setOnClickListener(v -> {
            savePasswordShown(passwordDialog, password, v);
        });

        // Cancel, for example with the back key, still shows the PIN toast but leaves
        // isShownPassword unset.
        passwordDialog.setOnCancelListener(di -> {
            onPasswordDialogCancelled(password, di);
        });

        // Show the dialog
        passwordDialog.show();
    }

    /**
     * Applies quickUnlocked to the menu, the preference and the banner. Turning it on commits
     * isQuickUnlocked at once and fades the banner in. Turning it off commits false and hides the
     * banner only when the fade-out ends, so a pause during the fade still reads true in onPause.
     */
    private void updateQuickUnlockUi() {
        if (quickUnlocked) {
            unlockItem.setTitle(R.string.quick_lock_all);
            unlockItem.setIcon(R.drawable.lock);
            editor.putBoolean("isQuickUnlocked", true);
            editor.commit();
            disabledLayout.setVisibility(View.VISIBLE);
            disabledLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_dialog));
        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_dialog);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //empty-block
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    unlockItem.setTitle(R.string.quick_unlock_all);
                    unlockItem.setIcon(R.drawable.unlock_all);
                    editor.putBoolean("isQuickUnlocked", false);
                    editor.commit();
                    disabledLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //empty-block
                }
            });
            disabledLayout.startAnimation(anim);
        }
    }

    /**
     * Handler for the banner button; does the same as the menu action.
     */
    private void toggleQuickUnlock(View view) {
        //noinspection DataFlowIssue
        quickUnlocked = !quickUnlocked;
        updateQuickUnlockUi();
    }

    private void showRememberPinToast(Dialog passwordDialog, String password, View view) {
        passwordDialog.dismiss();
        Toast.makeText(ApplistAct.this, getString(R.string.remember_applock_pin) + " " + password, Toast.LENGTH_LONG).show();
    }

    private void savePasswordShown(Dialog passwordDialog, String password, View view) {
        passwordDialog.dismiss();
        editor.putBoolean("isShownPassword", true);
        editor.commit();
        Toast.makeText(ApplistAct.this, getString(R.string.remember_applock_pin) + " " + password, Toast.LENGTH_LONG).show();
    }

    private void onPasswordDialogCancelled(String password, DialogInterface di) {
        Toast.makeText(ApplistAct.this, getString(R.string.remember_applock_pin) + " " + password, Toast.LENGTH_LONG).show();
    }

    /**
     * Run from toggleAll. Every item is written to the store one by one.
     */
    private void unlockAll(ArrayList<AppItem> appList) {
        for (AppItem app : appList) {
            app.locked = false;
            lockHelper.setLockState(app.packageName, 0);
        }
    }

    /**
     * Counterpart of unlockAll: marks every row locked and stores state 1 for each.
     */
    private void lockAll(ArrayList<AppItem> appList) {
        for (AppItem app : appList) {
            app.locked = true;
            lockHelper.setLockState(app.packageName, 1);
        }
    }

    /**
     * Example: 5 rows with 3 locked gives a lockCount of 3, which is not 5, so every row is
     * locked; with all 5 locked, every row is unlocked instead. An empty list counts as all locked
     * and changes nothing. Only the unlock branch also passes the list to updateItems, and both
     * branches end with refreshList.
     */
    private void toggleAll(View v, int pos, ArrayList<AppItem> appList) {
        int lockCount = 0;
        for (AppItem app : appList) {
            if (app.locked) lockCount += 1;
        }
        boolean allLocked = lockCount == appList.size();
        if (allLocked) {
            unlockAll(appList);
            adapter.updateItems(appList);
        } else {
            lockAll(appList);
        }
        adapter.refreshList();
    }

    /**
     * Marks overlay as handled for onResume and asks AppLockUtil to request the permission; the
     * checked value is not used.
     */
    private void onOverlaySwitchChanged(CompoundButton buttonView, boolean isChecked) {
        overlayEnabled = true;
        AppLockUtil.requestOverlayPermission(this);
    }

    private final SensorEventListener faceDownListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        // A Z-axis acceleration close to -9.8 m/s² means the screen faces the ground, while a
        // value close to +9.8 means it faces up and is ignored. Only readings strictly between -10
        // and -9 run the action, once per gate, and any exception is swallowed.
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z_axis = event.values[2];
                //do nothing
                if (z_axis > 9 && z_axis < 10) {
                    //do nothing
                } else if (z_axis > -10 && z_axis < -9) {
                    if (sensorTriggered) {
                        return;
                    }
                    sensorTriggered = true;
                    // The package and URL come from Package_Name and URL_Name; a missing value
                    // reaches launchApp or Uri.parse as null, and anything thrown is caught below.
                    if (selectedPos == 1) {
                        final String package_ = prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(ApplistAct.this, package_);
                    }
                    if (selectedPos == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    if (selectedPos == 0) {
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
}
