/*
 * Builds the settings screen and keeps each control in step with a persisted value. onCreate reads
 * stored values into the switches, labels and launcher-icon preview, then attaches listeners that
 * write changes back through DataStore. Row taps go to onClick, which mostly toggles the matching
 * switch so that the switch's own listener does the saving. Pickers, the launcher-icon bottom
 * sheet and the fingerprint setup keep shared state in this activity's fields: currentComponent,
 * the text views and the switches. onActivityResult brings back results from the email screen and
 * the system fingerprint settings, and Back only finishes after an ad request returns.
 */
package ws.teltaza;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.solvefen.proAdQueue.AdLoadManager;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

import ws.teltaza.changes.ClockMigration;
import ws.teltaza.changes.DelayLockHelper;
import ws.teltaza.changes.SensorCloseAppHelper;
import ws.teltaza.cloudSync.ManageDriveActivity;
import ws.teltaza.fileShare.FileShareMainActivity;
import ws.teltaza.videoDownloader.Utility;

public class SettingsNewActivity extends VaultBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Assigned only in onCreate. Every listener and onClick branch uses them, so no handler may
     * run before onCreate has finished its setup.
     */
    SwitchCompat soundSwitch, ssAllowedSwitch, fingerprintSwitch, faceDownSwitch,
            darkModeSwitch, delayLockSwitch, copySwitch;
    /**
     * Fetched again on every call to setupFingerprintSwitch, so each re-check sees the current
     * system services.
     */
    KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    /**
     * Besides its first fill in onCreate, emailText is refreshed from onActivityResult,
     * intervalText from onIntervalChosen, transitionText from onTransitionChosen and
     * forgotAttemptsText from onForgotAttemptsChosen.
     */
    TextView emailText, intervalText, transitionText, forgotAttemptsText;
    /**
     * Set only when onCreateOptionsMenu inflates the upsell for a non-Pro user. For a Pro user it
     * stays null, which is why onResume checks it first.
     */
    MenuItem proMenuItem;
    /**
     * Links the startActivityForResult call in onClick's email branch to the matching branch in
     * onActivityResult. Changing one without the other stops the email label from updating.
     */
    private final int emailRequestCode = 454;
    /**
     * Fully qualified class name of the launcher component that is enabled now. It is loaded from
     * "cmpName" and replaced only after applyLauncherIcon switches components.
     */
    String currentComponent;
    ImageView appIconView;
    boolean resumeFlag;
    /**
     * One shared listener for the fingerprint row whenever the switch is unusable. It reads its
     * message from the row's tag, so setupFingerprintSwitch sets the tag before attaching it.
     */
    View.OnClickListener disabledFingerprintClick = view -> showFingerprintDisabledDialog(view);

    /**
     * Recursively accumulates (x, y) offsets from the child up to the ancestor scroll view.
     * @param scrollView ancestor ScrollView
     * @param viewParent parent of the current view
     * @param targetView the current view
     * @param offset container that stores the accumulated offset
     */
    private void accumulateOffset(ViewGroup scrollView, ViewParent viewParent, View targetView, Point offset) {
        // The cast assumes every ancestor up to scrollView is a ViewGroup. The target therefore
        // has to sit inside scrollView's hierarchy.
        ViewGroup parent = (ViewGroup) viewParent;
        // getLeft and getTop are relative to the immediate parent, so adding them level by level
        // converts the target's position into scroll-content coordinates.
        offset.x += targetView.getLeft();
        offset.y += targetView.getTop();
        // The walk stops at the scroll view's direct child, whose top is the content origin. For
        // example, a row at top 40 inside a section at top 300 inside that child at top 0 gives
        // offset.y = 340.
        if (parent.equals(scrollView)) {
            return;
        } else {
            accumulateOffset(scrollView, parent.getParent(), parent, offset);
        }
    }

    /**
     * Maps an icon-activity class name to its icon resource.
     * @param componentName the active component name
     */
    private int iconForComponent(String componentName) {
        // Uses the same class names that showIconPicker and applyLauncherIcon store in "cmpName".
        // Any name not listed falls back to the default logo.
        switch (componentName) {
            case "ws.teltaza.ClockActivityWeather": return R.drawable.cloud_icon;
            case "ws.teltaza.ClockActivityNews": return R.drawable.news_icon;
            case "ws.teltaza.ClockActivityAudio": return R.drawable.speaker_icon;
            case "ws.teltaza.ClockActivityMain": return R.mipmap.logo;
            case "ws.teltaza.ClockActivity2": return R.drawable.logo_2;
            case "ws.teltaza.ClockActivity3": return R.drawable.logo_3;
            default: return R.mipmap.logo;
        }
    }

    /**
     * Opens system fingerprint settings (or generic security settings on older APIs).
     * @param dialogInterface the confirmation dialog
     * @param which the button id
     */
    private void openFingerprintSettings(DialogInterface dialogInterface, int which) {
        try {
            Intent intent;
            // From Android 9 (API 28) the code can open fingerprint enrolment directly. Older
            // releases only get the general security settings page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
            } else {
                intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            // Request code 741 is matched in onActivityResult, which re-runs
            // setupFingerprintSwitch(true) whatever result code comes back.
            startActivityForResult(intent, 741);
        } catch (Exception ex) {
            // Covers cases such as no activity handling the settings action on this device. The
            // user gets a toast instead of a crash.
            Toast.makeText(this, R.string.could_not_open_settings, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the reason why fingerprint is unavailable as a toast.
     * @param message the reason text
     * @param dialogInterface the dialog
     * @param which the button id
     */
    private void showToastMessage(String message, DialogInterface dialogInterface, int which) {
        // The Cancel button repeats the dialog's explanation as a long toast. The dialog arguments
        // are only there to fit the button-listener shape.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Displays an explanation dialog when the user taps a fingerprint switch that is disabled
     * (no secure lock screen or no enrolled prints), offering a settings shortcut.
     * @param view the tapped view whose tag carries the explanation message
     */
    private void showFingerprintDisabledDialog(View view) {
        // The tag is the String stored by setupFingerprintSwitch's disabled branch. The same text
        // serves as both the dialog body and the Cancel toast.
        String message = (String) view.getTag();
        new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.fingerprint_not_enabled)
        .setPositiveButton(R.string.settings, (dialogInterface, which) -> openFingerprintSettings(dialogInterface, which))
        .setMessage(message)
        .setNegativeButton(R.string.cancel, (dialogInterface, which) -> showToastMessage(message, dialogInterface, which))
        .show();
    }

    /**
     * Scrolls the icon-setting row into view.
     */
    private void scrollToIconSetting() {
        // The views are looked up on each call, because this runs from a delayed handler after a
        // section's layout has changed.
        ScrollView scrollView = findViewById(R.id.scrollView);
        View targetView = findViewById(R.id.iconSettingRow);
        scrollToView(scrollView, targetView);
    }

    /**
     * Toggles the copy/move switch from a row tap.
     * @param view the copy row
     */
    private void toggleCopySwitch(View view) {
        // Calling setChecked fires the copy switch listener set in onCreate, so tapping the row
        // saves the flipped value exactly as tapping the switch does.
        copySwitch.setChecked(!copySwitch.isChecked());
    }

    /**
     * Opens the icon picker when the icon-setting row is tapped.
     * @param view the icon-setting row
     */
    private void onIconRowClicked(View view) {
        showIconPicker();
    }

    /**
     * Toggles a collapsible section and then scrolls to the icon-setting row.
     * @param content its content view
     * @param arrow its arrow
     * @param collapse the collapse animation
     * @param root the section header/root
     * @param transition the auto transition
     * @param expand the expand animation
     * @param view the tapped header
     */
    private void toggleSection1(View content, ImageView arrow, RotateAnimation collapse, ViewGroup root, AutoTransition transition, RotateAnimation expand, View view) {
        // Collapsing hides the content at once, without a transition. Only expanding is animated.
        if (content.getVisibility() == View.VISIBLE) {
            content.setVisibility(View.GONE);
            arrow.startAnimation(collapse);
        } else {
            // The transition must begin before the visibility change, so that the resulting layout
            // change is captured and animated inside root.
            TransitionManager.beginDelayedTransition(root, transition);
            content.setVisibility(View.VISIBLE);
            arrow.startAnimation(expand);
        }
        // Runs on both expand and collapse. The 300 ms delay outlasts the 200 ms transition, so
        // the offsets are measured after layout has settled.
        new Handler().postDelayed(() -> scrollToIconSetting(), 300);
    }

    /**
     * Opens the file-share activity.
     * @param view the file-share row
     */
    private void openFileShare(View view) {
        // Opens the file-share screen with no extras and no result expected.
        Intent intent = new Intent(getApplicationContext(), FileShareMainActivity.class);
        startActivity(intent);
    }

    /**
     * Brings the privacy row into view in the scroll container.
     */
    private void scrollToPrivacy() {
        ScrollView scrollView = findViewById(R.id.scrollView);
        View targetView = findViewById(R.id.policy_layout);
        // Shares scrollToView with the icon row, so the privacy row ends up at the top of the
        // visible area.
        scrollToView(scrollView, targetView);
    }

    /**
     * Toggles a collapsible section and scrolls to the privacy row when opened.
     * @param content its content view
     * @param arrow its arrow
     * @param collapse the collapse animation
     * @param root the section header/root
     * @param transition the auto transition
     * @param expand the expand animation
     * @param view the tapped header
     */
    private void toggleSection2(View content, ImageView arrow, RotateAnimation collapse, ViewGroup root, AutoTransition transition, RotateAnimation expand, View view) {
        if (content.getVisibility() == View.VISIBLE) {
            content.setVisibility(View.GONE);
            arrow.startAnimation(collapse);
        } else {
            TransitionManager.beginDelayedTransition(root, transition);
            content.setVisibility(View.VISIBLE);
            arrow.startAnimation(expand);
            // Unlike toggleSection1, this scroll is posted only when the section opens. Collapsing
            // leaves the scroll position as it is.
            new Handler().postDelayed(() -> scrollToPrivacy(), 300);
        }
    }

    /**
     * Handles the Back navigation by dispatching a back press.
     * @param v the Back button
     */
    private void navigateBack(View v) {
        // Going through the dispatcher runs the OnBackPressedCallback registered in onCreate,
        // which shows an ad before finishing.
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Enables or disables delay-lock, gating it behind Pro when turned on without Pro.
     * @param button the delay-lock switch
     * @param isChecked the new on/off state
     */
    private void onDelayLockChanged(CompoundButton button, boolean isChecked) {
        // Turning the switch off on this branch calls this method again with isChecked false. That
        // call takes the else branch, stores false and calls DelayLockHelper.
        if (isChecked && !Utils.isPro()) {
            button.setChecked(false);
            Utility.startPurchase(this, false);
        } else {
            DataStore.setBoolean("isDelayLock", isChecked);
            // Runs only after the preference is stored, so the helper can read the new state.
            DelayLockHelper.applyDelayLock(true);
        }
    }

    /**
     * Routes the Pro menu item/badge tap to the purchase flow.
     * @param view the Pro menu item
     */
    private void showProDialog(View view) {
        Utility.startPurchase(this, false);
    }

    /**
     * Applies the chosen "forgot" attempt count (last option = 20, otherwise index+2).
     * @param valueArray the option labels
     * @param dialogInterface the dialog
     * @param which the chosen index
     */
    private void onForgotAttemptsChosen(String[] valueArray, DialogInterface dialogInterface, int which) {
        // Indexes 0 to 8 map to 2 to 10 and the last index maps to 20. For example, which = 3 stores 5
        // and which = 9 stores 20. This relies on the label order in showForgotAttemptsDialog.
        int selectedValue = which == valueArray.length - 1 ? 20 : which + 2;
        // Fills the chosen number into the localized forgot_attempt_count format, the same way
        // onCreate fills in the stored count.
        String str = String.format(getString(R.string.forgot_attempt_count), selectedValue);
        forgotAttemptsText.setText(str);
        // onCreate reads this key with a default of 3 when nothing has been stored.
        DataStore.setInt("forgotAttemptCount", selectedValue);
    }

    /**
     * Applies the chosen slideshow interval.
     * @param intervals the interval labels
     * @param values the interval values (seconds)
     * @param dialogInterface the dialog
     * @param which the chosen index
     */
    private void onIntervalChosen(CharSequence[] intervals, int[] values, DialogInterface dialogInterface, int which) {
        // items and values are parallel arrays. For example, which = 6 shows "1 min" and stores
        // 60.
        intervalText.setText(intervals[which]);
        DataStore.setInt("interval", values[which]);
    }

    /**
     * Applies the chosen slideshow transition by index.
     * @param dialogInterface the dialog
     * @param which the chosen index
     */
    private void onTransitionChosen(DialogInterface dialogInterface, int which) {
        // Stores the position, not the name. onCreate maps it back through transitionNames, so
        // reordering that array changes what each stored value means.
        transitionText.setText(transitionNames[which]);
        DataStore.setInt("trans", which);
    }

    /**
     * Disables the OK button for ~3s after the dialog opens, then re-enables it,
     * preventing an accidental immediate confirmation.
     * @param messageDialog the dialog instance
     * @param dialogInterface the shown dialog
     */
    private void startUnlockCountdown(AlertDialog messageDialog, DialogInterface dialogInterface) {
        // The positive button exists only once the dialog is shown, which is why this runs from
        // the OnShowListener.
        Button button = messageDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(false);

        final CharSequence text = button.getText();
        // Runs for 3000 ms and ticks every 100 ms, so the countdown label is rewritten about
        // thirty times.
        new CountDownTimer(3000, 100) {
            public void onTick(long millisUntilFinished) {
                // Adding 1 makes the label count down 3, 2, 1. For example, 2950 ms left gives 2 +
                // 1 = 3, and 950 ms gives 0 + 1 = 1.
                button.setText(String.format(Locale.getDefault(), "%s (%d)", text, TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
            }

            public void onFinish() {
                // If the dialog was dismissed before the three seconds ran out, the button is left
                // as it is.
                if (messageDialog.isShowing()) {
                    button.setText(text);
                    button.setEnabled(true);
                }
            }
        }.start();
    }

    /**
     * Applies the chosen launcher icon by swapping the enabled launcher component and shows
     * a confirmation dialog. Non-default icons require Pro.
     * @param bottomSheetDialog the open bottom sheet
     * @param chosenComponent holds the chosen component name
     * @param iconResId the icon resource to apply
     * @param view the triggering view
     */
    private void applyLauncherIcon(BottomSheetDialog bottomSheetDialog, String[] chosenComponent, AtomicInteger iconResId, View view) {
        // The sheet closes before either branch runs, so a Pro prompt or a toast is not shown over
        // it.
        bottomSheetDialog.dismiss();
        // Applying the icon that is already active only shows a toast. This also covers Apply with
        // no selection, since chosenComponent[0] still holds currentComponent and resId is still 0.
        if (!chosenComponent[0].equals(currentComponent)) {
            // The default component may be selected without Pro, so a non-Pro user can always
            // return to the original icon.
            if (Utils.isPro() || chosenComponent[0].equals("ws.teltaza.ClockActivityMain")) {
                // Both calls use this app's package name. The old component is disabled first,
                // then the chosen one is enabled, and DONT_KILL_APP keeps the running process
                // alive through the change.
                getPackageManager().setComponentEnabledSetting(new ComponentName("ws.teltaza", currentComponent), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(new ComponentName("ws.teltaza", chosenComponent[0]), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Toast.makeText(getApplicationContext(), R.string.icon_changed, Toast.LENGTH_LONG).show();
                // Persisted so that the next onCreate shows the same icon preview and current
                // selection.
                DataStore.setString("cmpName", chosenComponent[0]);

                AlertDialog messageDialog = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.msg)
                        .setMessage(R.string.message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .create();
                // The listener is attached before show, so the countdown starts as soon as the
                // dialog appears.
                messageDialog.setOnShowListener(dialog -> startUnlockCountdown(messageDialog, dialog));
                // currentComponent changes only after the switch succeeds. Applying the same
                // choice again therefore takes the "already current" branch.
                currentComponent = chosenComponent[0];
                // Uses the resource id chosen in the picker. This is non-zero here, because
                // reaching this branch needs a chosen component different from the current one.
                appIconView.setImageResource(iconResId.get());
                messageDialog.show();

            } else {
                // When a non-Pro user chooses a non-default icon, the purchase flow opens and
                // nothing is changed or stored.
                Utility.startPurchase(this, false);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.this_is_current_icon, Toast.LENGTH_LONG).show();
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * The position in this array is the value stored under "trans". The picker and onCreate both
     * index into it, so it has 17 valid indexes, 0 to 16.
     */
    public static CharSequence[] transitionNames = new CharSequence[]{
            "None", "Random", "Accordion", "Background To Foreground", "Cube Out",
            "Depth Page", "Draw From Back", "Flip Horizontal", "Flip Vertical", "Foreground To Background",
            "Rotate Down", "Rotate Up", "Stack", "Tablet Transformer", "Zoom In", "ZoomOut Slide", "Zoom Out"
    };

    /**
     * Shows the picker for the forgot-attempt count.
     *
     * @see #showTransitionDialog()
     */
    private void showForgotAttemptsDialog() {
        // onForgotAttemptsChosen works out the number from the chosen index, not from the label
        // text, so the order of these labels and that mapping must match.
        String[] valueArray = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "20"};
        new MaterialAlertDialogBuilder(this).setTitle(R.string.set_forgot_pattern_attempt)
                .setItems(valueArray, (dialogInterface, which) -> onForgotAttemptsChosen(valueArray, dialogInterface, which)).show();
    }

    /**
     * Shows the slideshow interval picker.
     *
     * @see #showTransitionDialog()
     */
    private void showIntervalDialog() {
        // Labels only. The stored seconds come from values at the same index.
        CharSequence[] items = new CharSequence[]{"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.select_interval);
        // Must keep the same length and order as items, because onIntervalChosen indexes both
        // arrays with the same position.
        int[] values = new int[]{1, 2, 4, 8, 20, 40, 60};
        builder.setItems(items, (dialogInterface, which) -> onIntervalChosen(items, values, dialogInterface, which)).show();
    }

    /**
     * Shows the slideshow transition picker.
     *
     * @see #showIntervalDialog()
     */
    private void showTransitionDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.select_transition);
        // Uses the shared static names, so the dialog index is the same number onTransitionChosen
        // stores.
        builder.setItems(transitionNames, (dialogInterface, which) -> onTransitionChosen(dialogInterface, which)).show();
    }

    /**
     * Smooth-scrolls the {@link ScrollView} so the target view lands at the top.
     * @param scrollView the scroll container
     * @param targetView the view to bring into view
     */
    private void scrollToView(ScrollView scrollView, View targetView) {
        // Starts at (0, 0) and gathers content coordinates. Only y is used, because the ScrollView
        // scrolls vertically.
        Point totalOffset = new Point();
        accumulateOffset(scrollView, targetView.getParent(), targetView, totalOffset);
        // Scrolls so the target's top edge lines up with the top of the viewport, as far as the
        // content length allows.
        scrollView.smoothScrollTo(0, totalOffset.y);
    }

    /**
     * Shows/hides the fingerprint row based on hardware + keyguard + enrolment state. When
     * usable, wires the toggle; when not, shows a disabled row that explains the missing piece.
     * @param showToast whether to display a status toast
     */
    private void setupFingerprintSwitch(boolean showToast) {
        // The same row is handled by onClick in the usable case and by disabledFingerprintClick
        // otherwise.
        View fingerprintRow = findViewById(R.id.fingerprint_layout);

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

        // With no fingerprint service or no sensor, the row and its divider are hidden and no
        // listener is attached.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            fingerprintRow.setVisibility(View.GONE);
            findViewById(R.id.line_fingerprint).setVisibility(View.GONE);

        } else if (keyguardManager.isKeyguardSecure() && fingerprintManager.hasEnrolledFingerprints()) {
            // Reached only when the device has a secure lock screen and at least one enrolled
            // fingerprint.
            fingerprintRow.setOnClickListener(this);
            // A switch disabled by an earlier run (no prints enrolled yet) takes taps again.
            fingerprintSwitch.setClickable(true);
            fingerprintSwitch.setEnabled(true);
            // On the first call from onCreate no checked listener is attached yet, so restoring
            // the stored value saves nothing. When called after settings, a missing stored value
            // counts as on.
            fingerprintSwitch.setChecked(DataStore.getBoolean("isFinger", showToast));
            fingerprintSwitch.setOnCheckedChangeListener(this);
            if (showToast) {
                // If the switch was off, this fires onCheckedChanged, which stores "isFinger" as
                // true and shows its own toast. If it was already on, only the toast below
                // appears.
                fingerprintSwitch.setChecked(true);
                Toast.makeText(this, R.string.screen_unlock_enable, Toast.LENGTH_LONG).show();
            }
        } else {
            // The tag must be set before the click listener is attached, because
            // disabledFingerprintClick reads it as the dialog text.
            fingerprintRow.setTag(getString(R.string.str_fingerprint_not_enabled));
            fingerprintRow.setOnClickListener(disabledFingerprintClick);
            // With the switch neither clickable nor enabled, taps fall through to the row and open
            // the explanation dialog instead of flipping it.
            fingerprintSwitch.setClickable(false);
            fingerprintSwitch.setEnabled(false);
            if (showToast) {
                Toast.makeText(this, R.string.str_fingerprint_not_enabled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the launcher-icon picker bottom sheet, highlighting the current icon.
     */
    private void showIconPicker() {
        // Mutable holders let the lambdas below record a choice while the captured variables stay
        // effectively final. resId stays 0 until an option is tapped.
        AtomicInteger resId = new AtomicInteger();
        // The choice starts as the current component, so pressing Apply without tapping anything
        // leads to the "already current" toast.
        String[] chosenComponent = new String[]{currentComponent};
        BottomSheetDialog bottomSheet = new BottomSheetDialog(this);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.icons_layout_dialog, null);
        bottomSheet.setContentView(bottomSheetView);

        FrameLayout proBanner = bottomSheetView.findViewById(R.id.pro_banner);
        // The Pro banner appears only for non-Pro users. It is set once when the sheet is built
        // and does not update while the sheet is open.
        if (Utils.isPro()) {
            proBanner.setVisibility(View.GONE);
        } else {
            proBanner.setVisibility(View.VISIBLE);
        }
        FrameLayout originalContainer = bottomSheetView.findViewById(R.id.original_container);
        FrameLayout bookContainer = bottomSheetView.findViewById(R.id.book_container);
        FrameLayout bookTowerContainer = bottomSheetView.findViewById(R.id.book_tower_container);
        FrameLayout newsContainer = bottomSheetView.findViewById(R.id.news_container);
        FrameLayout weatherContainer = bottomSheetView.findViewById(R.id.weather_container);
        FrameLayout musicContainer = bottomSheetView.findViewById(R.id.music_container);

        ImageView originalIcon = bottomSheetView.findViewById(R.id.original_icon);
        ImageView bookIcon = bottomSheetView.findViewById(R.id.book_icon);
        ImageView bookTowerIcon = bottomSheetView.findViewById(R.id.book_tower_icon);
        ImageView newsIcon = bottomSheetView.findViewById(R.id.news_icon);
        ImageView weatherIcon = bottomSheetView.findViewById(R.id.weather_icon);
        ImageView musicIcon = bottomSheetView.findViewById(R.id.music_icon);

        // Each branch shows only the tapped option's check image and records that option's
        // component name and icon resource together, so Apply always gets a matching pair.
        View.OnClickListener listener = view -> {

            int viewId = view.getId();

            if (viewId == R.id.original_container) {
                originalIcon.setVisibility(View.VISIBLE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);

                chosenComponent[0] = "ws.teltaza.ClockActivityMain";
                resId.set(R.mipmap.logo);
            } else if (viewId == R.id.book_container) {
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.VISIBLE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);

                chosenComponent[0] = "ws.teltaza.ClockActivity2";
                resId.set(R.drawable.logo_2);
            } else if (viewId == R.id.book_tower_container) {
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.VISIBLE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);

                chosenComponent[0] = "ws.teltaza.ClockActivity3";
                resId.set(R.drawable.logo_3);
            } else if (viewId == R.id.news_container) {
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.VISIBLE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);
                chosenComponent[0] = "ws.teltaza.ClockActivityNews";
                resId.set(R.drawable.news_icon);

            } else if (viewId == R.id.weather_container) {
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.VISIBLE);
                musicIcon.setVisibility(View.GONE);

                chosenComponent[0] = "ws.teltaza.ClockActivityWeather";
                resId.set(R.drawable.cloud_icon);

            } else if (viewId == R.id.music_container) {
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.VISIBLE);

                chosenComponent[0] = "ws.teltaza.ClockActivityAudio";
                resId.set(R.drawable.speaker_icon);
            }

        };

        View closeIcon = bottomSheetView.findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(close -> bottomSheet.dismiss());

        MaterialButton apply = bottomSheetView.findViewById(R.id.apply_btn);
        // An icon resource of 0 removes the button icon for Pro users. Non-Pro users see the Pro
        // marker on Apply.
        apply.setIconResource(Utils.isPro() ? 0 : R.drawable.ic_pro );
        // The holders are passed by reference, so Apply sees whatever the option listener last
        // recorded.
        apply.setOnClickListener(click -> applyLauncherIcon(bottomSheet, chosenComponent, resId, click));

        // The option listeners are attached right after show. The sheet is new, so no tap can
        // arrive in between on the same thread.
        bottomSheet.show();
        originalContainer.setOnClickListener(listener);
        bookContainer.setOnClickListener(listener);
        bookTowerContainer.setOnClickListener(listener);
        newsContainer.setOnClickListener(listener);
        weatherContainer.setOnClickListener(listener);
        musicContainer.setOnClickListener(listener);

        // Marks the current icon when the sheet opens. A name not listed here leaves the check
        // images as the layout defines them.
        switch (chosenComponent[0]) {
            case "ws.teltaza.ClockActivityMain":
                originalIcon.setVisibility(View.VISIBLE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);

                break;
            case "ws.teltaza.ClockActivity2":
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.VISIBLE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);

                break;
            case "ws.teltaza.ClockActivity3":
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.VISIBLE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);

                break;
            case "ws.teltaza.ClockActivityNews":
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.VISIBLE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.GONE);

                break;
            case "ws.teltaza.ClockActivityWeather":
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.VISIBLE);
                musicIcon.setVisibility(View.GONE);

                break;
            case "ws.teltaza.ClockActivityAudio":
                originalIcon.setVisibility(View.GONE);
                bookIcon.setVisibility(View.GONE);
                bookTowerIcon.setVisibility(View.GONE);
                newsIcon.setVisibility(View.GONE);
                weatherIcon.setVisibility(View.GONE);
                musicIcon.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Opens the screen for changing the unlock code, flagged as a change request.
     */
    public void openChangePassword() {
        // Both extras tell the target screen this is a change request and not a first setup.
        Intent intent = new Intent(getApplicationContext(), ManageSpAct.class);

        intent.putExtra("CHANGE", true);
        intent.putExtra("FromChangeWay", true);
        startActivity(intent);
        // Stored after startActivity, so the flag is persisted for the next screen to read.
        DataStore.setBoolean("byChange", true);
        // Overrides the default transition right after launching the activity.
        overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only a RESULT_OK return from the email screen updates the label. Cancelling leaves the
        // old text.
        if (requestCode == emailRequestCode && resultCode == RESULT_OK) {
            // Shows the address returned in the "email" extra.
            emailText.setText(intent.getStringExtra("email"));
            AdLoadManager.showAd(SettingsNewActivity.this, "SettingsNewEmailSet", null);

        } else if (requestCode == 741) {
            // Runs for any result code, including cancel. The fingerprint row is re-evaluated
            // against the current system state and a status toast is shown.
            setupFingerprintSwitch(true);
        }

        // Called after local handling, so the base activity still receives every result.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the fingerprint and face-down switches.
     * @param buttonView the changed switch
     * @param isChecked the new state
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the fingerprint and face-down switches use this activity as their checked listener.
        // The other switches have their own lambdas.
        int id = buttonView.getId();

        if (id == R.id.switch_finger) {
            // Stored before the toast, so the lock flow reads the new value whatever the user does
            // next.
            DataStore.setBoolean("isFinger", isChecked);
            if (isChecked) {
                Toast.makeText(this, R.string.screen_unlock_enable, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.screen_unlock_disabled, Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.facedownSwitch) {
            if (isChecked) {
                // Enabling requires an accelerometer. Without one, the switch is reset, which
                // calls this method again with isChecked false and stores false.
                if (SensorCloseAppHelper.hasAccelerometer(this)) {
                    DataStore.setBoolean("faceDown", true);
                } else {
                    Toast.makeText(this, getString(R.string.phone_does_not_have_linear_accl_sensor), Toast.LENGTH_LONG).show();
                    faceDownSwitch.setChecked(false);
                }
            } else {
                DataStore.setBoolean("faceDown", false);
            }
            // Called after every change, including the nested reset call, so the face-down feature
            // always follows the stored flag.
            SensorCloseAppHelper.updateFaceDownLock();
        }
    }

    /**
     * Routes taps on the settings rows.
     * @param view the tapped row
     */
    @Override
    public void onClick(View view) {
        // Most rows only forward the tap to their switch. The switch's checked listener then does
        // the saving, so both ways of changing a setting behave alike.
        int viewId = view.getId();

        if (viewId == R.id.change_password) {
            openChangePassword();

        } else if (viewId == R.id.sound_layout) {
            // toggle triggers the sound switch lambda set in onCreate, which saves "sound_flag".
            soundSwitch.toggle();

        } else if (viewId == R.id.layout_ss_allowed) {
            ssAllowedSwitch.toggle();

        } else if (viewId == R.id.layout_darkMode) {
            darkModeSwitch.toggle();

        } else if (viewId == R.id.btn_manage_terasbox) {
            startActivity(new Intent(SettingsNewActivity.this, ManageDriveActivity.class));

        } else if (viewId == R.id.show_tut_layout) {
            // This row runs ClockMigration with the activity as context. It does not open a screen
            // of its own from here.
            ClockMigration.runMigration(SettingsNewActivity.this);

        } else if (viewId == R.id.decoyLockerOption) {
            startActivity(new Intent(getApplicationContext(), DecoyLockerAct.class));

        } else if (viewId == R.id.layout_email) {
            Intent intent = new Intent(getApplicationContext(), BackupEmailAct.class);
            intent.putExtra("fromReset", true);
            intent.putExtra("fromSetting", true);
            // The result comes back through onActivityResult under emailRequestCode, which
            // refreshes emailText.
            startActivityForResult(intent, emailRequestCode);

        } else if (viewId == R.id.fingerprint_layout) {
            // This listener is attached to the fingerprint row only in the usable branch of
            // setupFingerprintSwitch.
            fingerprintSwitch.toggle();

        } else if (viewId == R.id.faceDownLayout) {
            faceDownSwitch.toggle();

        } else if (viewId == R.id.delayLockLayout) {
            // Goes through onDelayLockChanged, so tapping the row meets the same Pro gate as
            // tapping the switch.
            delayLockSwitch.toggle();

        } else if (viewId == R.id.policy_layout) {
            try {

                // Creating a WebView can throw where the WebView component is unavailable. The
                // catch then falls back to rendering the same asset as styled text.
                WebView webView = new WebView(this);
                // Padding is given in raw pixels, and clipToPadding false lets content scroll into
                // the padded area.
                webView.setPadding(40, 70, 10, 0);
                webView.setClipToPadding(false);
                // Loads the bundled privacy.html from the app's assets folder.
                webView.loadUrl("file:///android_asset/privacy.html");
                new MaterialAlertDialogBuilder(this, R.style.AlertDialogCustom)
                .setView(webView)
                .setPositiveButton(R.string.ok, null)
                .show();

            } catch (Exception ignored) {
                try {
                    InputStream is = getAssets().open("privacy.html");
                    // Reads the whole asset into one string, then closes the stream before parsing
                    // it.
                    String html = IOUtils.toString(is);
                    is.close();
                    // Legacy mode separates block elements with blank lines, which suits a plain
                    // dialog message.
                    Spanned spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
                    new MaterialAlertDialogBuilder(this, R.style.AlertDialogCustom)
                            .setMessage(spanned)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } catch (Exception ex) {
                    // Shown only when both the WebView and the text fallback have failed.
                    Utility.showToast(this, getString(R.string.visit_play_store_web));
                }
            }

        } else if (viewId == R.id.share_layput) {
            // Set before the chooser takes over the screen. MyApplication reads this flag
            // elsewhere.
            MyApplication.skipLock = true;
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The shared text is the share_txt resource followed by the app's store page address,
            // built from the package name.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_txt) + "https://play.google.com/store/apps/details?id=" + "ws.teltaza");
            startActivity(Intent.createChooser(shareIntent, "Share via"));

        } else if (viewId == R.id.layout_interval) {
            showIntervalDialog();

        } else if (viewId == R.id.layout_transition) {
            showTransitionDialog();

        } else if (viewId == R.id.layoutForgotAttempt) {
            showForgotAttemptsDialog();
        }
    }

    /**
     * Initialises settings: collapsible sections, switches and their persisted states, app-icon
     * row, forgot-attempt count, transition/interval pickers and the native ad.
     * @param savedInstanceState saved state bundle, may be {@code null}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EdgeToEdge is enabled before super.onCreate and setContentView, so the window is
        // configured before any content is laid out.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);

        findViewById(R.id.main);

        // Section 1 dropdown
        ViewGroup root1 = findViewById(R.id.root1);
        ImageView arrow1 = findViewById(R.id.arrow1);
        View content1 = findViewById(R.id.content1);

        // Both animations rotate the arrow about its own centre: 180 to 0 degrees to collapse and
        // 0 to 180 to expand. They are shared by all three sections.
        RotateAnimation collapse = new RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        RotateAnimation expand = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapse.setDuration(200);
        // fillAfter keeps the arrow at its end angle after the 200 ms animation. Without it, the
        // arrow would snap back.
        collapse.setFillAfter(true);
        expand.setDuration(200);
        expand.setFillAfter(true);

        // Section 1 toggles inline and never scrolls, unlike sections 2 and 3, which use
        // toggleSection1 and toggleSection2.
        root1.setOnClickListener(v -> {
            if (content1.getVisibility() == View.VISIBLE) {
                content1.setVisibility(View.GONE);
                arrow1.startAnimation(collapse);
            } else {
                AutoTransition transition = new AutoTransition();
                transition.setDuration(200);
                TransitionManager.beginDelayedTransition(root1, transition);
                content1.setVisibility(View.VISIBLE);
                arrow1.startAnimation(expand);
            }
        });
        // Expanded by default
        AutoTransition transition1 = new AutoTransition();
        transition1.setDuration(200);
        // Section 1 starts open. It uses the same steps as the expand branch, so the arrow also
        // starts rotated.
        TransitionManager.beginDelayedTransition(root1, transition1);
        content1.setVisibility(View.VISIBLE);
        arrow1.startAnimation(expand);

        // Section 2 dropdown
        ViewGroup root2 = findViewById(R.id.root2);
        View content2 = findViewById(R.id.content2);
        ImageView arrow2 = findViewById(R.id.arrow2);
        // Section 2 uses toggleSection1, which scrolls to the icon row. Section 3 uses
        // toggleSection2, which scrolls to the privacy row. Both reuse transition1.
        root2.setOnClickListener(
                v -> toggleSection1(content2, arrow2, collapse, root2, transition1, expand, v));

        // File Share
        ViewGroup rootFileShare = findViewById(R.id.rootFileShare);
        rootFileShare.setOnClickListener(v -> openFileShare(v));

        // Section 3 dropdown
        ViewGroup root3 = findViewById(R.id.root3);
        View content3 = findViewById(R.id.content3);
        ImageView arrow3 = findViewById(R.id.arrow3);

        root3.setOnClickListener(
                v -> toggleSection2(content3, arrow3, collapse, root3, transition1, expand, v));

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar as the
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Routes the toolbar arrow through the back dispatcher, so it goes through the
        // ad-then-finish callback.
        toolbar.setNavigationOnClickListener(v -> navigateBack(v));

        // restrictedMode comes from VaultBaseActivity. It hides the password, fingerprint, decoy,
        // file-share and drive rows along with their dividers.
        if (restrictedMode) {
            findViewById(R.id.change_password).setVisibility(View.GONE);
            findViewById(R.id.fingerprint_layout).setVisibility(View.GONE);
            findViewById(R.id.decoyLockerOption).setVisibility(View.GONE);
            findViewById(R.id.rootFileShare).setVisibility(View.GONE);
            findViewById(R.id.btn_manage_terasbox).setVisibility(View.GONE);

            findViewById(R.id.line_password).setVisibility(View.GONE);
            findViewById(R.id.line_fingerprint).setVisibility(View.GONE);
            findViewById(R.id.line_decoy).setVisibility(View.GONE);
            findViewById(R.id.line_drive).setVisibility(View.GONE);
        }

        // Listeners are attached even to rows hidden in restricted mode. A hidden row cannot be
        // tapped, so this does no harm.
        findViewById(R.id.change_password).setOnClickListener(this);
        findViewById(R.id.btn_manage_terasbox).setOnClickListener(this);
        findViewById(R.id.layout_email).setOnClickListener(this);
        findViewById(R.id.decoyLockerOption).setOnClickListener(this);
        findViewById(R.id.share_layput).setOnClickListener(this);
        findViewById(R.id.faceDownLayout).setOnClickListener(this);
        findViewById(R.id.delayLockLayout).setOnClickListener(this);
        findViewById(R.id.policy_layout).setOnClickListener(this);

        // Must be assigned before setupFingerprintSwitch runs further down, because that method
        // reads this field.
        fingerprintSwitch = findViewById(R.id.switch_finger);

        faceDownSwitch = findViewById(R.id.facedownSwitch);
        // The stored state is restored before the listener is attached, so loading does not
        // trigger the accelerometer check or write the value back.
        faceDownSwitch.setChecked(DataStore.getBoolean("faceDown", false));

        findViewById(R.id.sound_layout).setOnClickListener(this);
        findViewById(R.id.layout_ss_allowed).setOnClickListener(this);
        findViewById(R.id.layout_darkMode).setOnClickListener(this);
        findViewById(R.id.show_tut_layout).setOnClickListener(this);

        faceDownSwitch.setOnCheckedChangeListener(this);

        // sound switch
        soundSwitch = findViewById(R.id.switch_sound);
        // Sound is on by default when nothing has been stored yet.
        soundSwitch.setChecked(DataStore.getBoolean("sound_flag", true));

        soundSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> DataStore.setBoolean("sound_flag", isChecked));

        // SS allow switch
        ssAllowedSwitch = findViewById(R.id.switch_ss_allowed);
        ssAllowedSwitch.setChecked(DataStore.getBoolean("isSSAllowed", false));

        // Besides persisting, this pushes the new value into the application instance so it
        // applies at once.
        ssAllowedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DataStore.setBoolean("isSSAllowed", isChecked);
            MyApplication.getInstance().setSsAllowed(isChecked);
        });

        //Delay Lock Switch
        delayLockSwitch = findViewById(R.id.switch_delay_lock);
        // Clears any listener before restoring, so setChecked does not run the Pro gate or
        // DelayLockHelper during setup.
        delayLockSwitch.setOnCheckedChangeListener(null);
        delayLockSwitch.setChecked(DataStore.getBoolean("isDelayLock", false));

        delayLockSwitch.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onDelayLockChanged(buttonView, isChecked));

        //Dark Mode Switch
        darkModeSwitch = findViewById(R.id.switch_darkMode);
        darkModeSwitch.setOnCheckedChangeListener(null);
        // Restored with no listener attached, so loading the value does not call
        // setDefaultNightMode again.
        darkModeSwitch.setChecked(DataStore.getBoolean("isDarkMode", false));

        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DataStore.setBoolean("isDarkMode", isChecked);
            // Applies app-wide night mode at once. AppCompat may recreate running activities,
            // including this one.
            AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        });

        // fingerprint
        setupFingerprintSwitch(false);

        // backup email
        emailText = findViewById(R.id.delete);
        // Shows the saved address, or the not_set text when none is stored.
        emailText.setText(DataStore.getString("regEmail", getString(R.string.not_set)));

        findViewById(R.id.layout_interval).setOnClickListener(this);

        findViewById(R.id.layout_transition).setOnClickListener(this);

        intervalText = findViewById(R.id.interval);
        transitionText = findViewById(R.id.transition);

        // The label is rebuilt as seconds from the stored number, 2 when nothing is stored. The
        // picker's own labels appear only after a choice is made.
        intervalText.setText(DataStore.getInt("interval", 2) + " sec");
        // Index 0 ("None") is the default. The stored index must stay within the array's 17
        // entries.
        transitionText.setText(transitionNames[DataStore.getInt("trans", 0)]);
        copySwitch = findViewById(R.id.switch_copy);
        // The switch shows the inverse of "doCopy". For example, the default doCopy false gives a
        // checked switch.
        copySwitch.setChecked(!DataStore.getBoolean("doCopy", false));

        copySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Updates the static Utils.doCopy and the stored value together, so code running now
            // and after a restart agree.
            Utils.doCopy = !isChecked;
            DataStore.setBoolean("doCopy", Utils.doCopy);
        });

        findViewById(R.id.copyLayout).setOnClickListener(v -> toggleCopySwitch(v));
        // Opens the bottom-sheet icon picker.
        findViewById(R.id.iconSettingRow).setOnClickListener(v -> onIconRowClicked(v));

        // Defaults to the main component, which matches the launcher entry enabled before any
        // change was made.
        currentComponent = DataStore.getString("cmpName", "ws.teltaza.ClockActivityMain");
        appIconView = findViewById(R.id.appIcon);
        // Sets the preview from the stored name, and falls back to the default logo for unknown
        // names.
        appIconView.setImageResource(iconForComponent(currentComponent));

        // Defaults to 3 attempts, which is one of the picker's options (index 1).
        int forgotAttemptCount = DataStore.getInt("forgotAttemptCount", 3);
        String content = String.format(getString(R.string.forgot_attempt_count), forgotAttemptCount);
        forgotAttemptsText = findViewById(R.id.tvForgotAttempt);
        forgotAttemptsText.setText(content);
        findViewById(R.id.layoutForgotAttempt).setOnClickListener(this);

        // Loads a native ad into the natC_fl container under the "settingsNew" placement name.
        AdLoadManager.loadNativeAd(this, this, findViewById(R.id.natC_fl), "settingsNew");

        ((TextView) findViewById(R.id.rateText)).setText("80.0");

        MaterialTextView exportBtn = findViewById(R.id.exportBtn);
        MaterialTextView importBtn = findViewById(R.id.importBtn);
        MaterialTextView deleteHistoryBtn = findViewById(R.id.deleteHistoryBtn);
        MaterialTextView gBackupBtn = findViewById(R.id.gBackupBtn);

        // One drawable instance is reused as the lock marker on all four buttons.
        Drawable lockDrawable = ContextCompat.getDrawable(this, R.drawable.lock_drawable);

        // Puts the lock on the end (right) side of each button for non-Pro users and clears it for
        // Pro. The other three sides are always empty.
        Runnable updateDrawables = () -> {
            boolean isPro = Utils.isPro();
            exportBtn.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, isPro ? null : lockDrawable, null
            );
            importBtn.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, isPro ? null : lockDrawable, null
            );
            deleteHistoryBtn.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, isPro ? null : lockDrawable, null
            );
            gBackupBtn.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, isPro ? null : lockDrawable, null
            );
        };
        // The observer runs on every resume, so the locks disappear when the user comes back Pro,
        // for example after the purchase flow.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@androidx.annotation.NonNull LifecycleOwner owner) {
                updateDrawables.run();
            }
        });

        // The callback is registered enabled, so it replaces default Back handling for as long as
        // this activity lives.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The activity finishes from the ad callback, so it stays open until AdLoadManager
                // calls back.
                AdLoadManager.showAd(SettingsNewActivity.this, "SettingsNewBack", proceed -> finishAfterAd(proceed));
            }

            private void finishAfterAd(boolean proceed) {
                finish();
            }
        });
    }

    /**
     * Inflates the Pro upsell menu item when the user is not Pro.
     *
     * @see #onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pro users get no menu, so proMenuItem stays null for them.
        if (!Utils.isPro()) {
            getMenuInflater().inflate(R.menu.menu_rate_note, menu);

            proMenuItem = menu.findItem(R.id.rate);
            // The item uses a custom action view. The click listener goes on its inner layout,
            // because taps on an action view do not reach onOptionsItemSelected.
            LinearLayout buyProLayout = proMenuItem.getActionView().findViewById(R.id.buyProTxtMenu);
            buyProLayout.setOnClickListener(vw -> showProDialog(vw));
        }

        return true;
    }

    /**
     * Dispatches the toolbar Home click as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Home case has no break, so after the back dispatch the item still goes to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                getOnBackPressedDispatcher().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the Pro menu item once the user is Pro.
     */
    @Override
    protected void onResume() {
        // Cleared before super.onResume, so it is false each time the activity comes back to the
        // foreground.
        resumeFlag = false;
        super.onResume();
        // Covers a user who became Pro while away: the upsell item is hidden, if it was created,
        // and the application's Pro state is refreshed.
        if (Utils.isPro()) {
            if (proMenuItem != null) {
                proMenuItem.setVisible(false);
            }
            MyApplication.getInstance().updateProState();

        }
    }
}
