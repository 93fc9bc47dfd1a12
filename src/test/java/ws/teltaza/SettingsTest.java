/*
 * Drives rows of SettingsNewActivity and checks what each one stores or starts. The fingerprint
 * row sets a flag in the default preferences, and the decoy row opens DecoyLockerAct. Changing the
 * passcode through ManageSpAct requires the old one, and the sound switch is read by a new
 * LockAct. Delay lock leads to PurchaseAct, and face-down needs an accelerometer before it sends
 * the app home. openSettings builds a fresh, fully set-up activity each time.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.app.KeyguardManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static SettingsNewActivity openSettings() {
        return Robolectric.buildActivity(SettingsNewActivity.class).setup().get();
    }

    @Test
    public void fingerprintRowReachesTheLockScreensAndDecoyRowOpensDecoyLocker() {
        // Hardware, one enrolled fingerprint and a secure keyguard are set before the screen
        // opens, so the row can turn fingerprint unlock on.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        SettingsNewActivity settings = openSettings();
        settings.findViewById(R.id.fingerprint_layout).performClick();
        // LockAct and LockService read "isFinger" from the default preferences
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isFinger", false));
        settings.findViewById(R.id.decoyLockerOption).performClick();
        assertEquals(DecoyLockerAct.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasscodeNeedsTheOldOne() {
        DataStore.setString("passcode", "1234");
        SettingsNewActivity settings = openSettings();
        settings.findViewById(R.id.change_password).performClick();
        // The settings row starts ManageSpAct with CHANGE set to true.
        Intent change = shadowOf(settings).getNextStartedActivity();
        assertTrue(change.getBooleanExtra("CHANGE", false));
        ManageSpAct manage = Robolectric.buildActivity(ManageSpAct.class, change).setup().get();
        TextView message = manage.findViewById(R.id.manage_message);
        EditText input = manage.findViewById(R.id.manage_passcode);
        // 9999 is not the stored old passcode, so the message shows wrong_old_passcode.
        input.setText("9999");
        manage.findViewById(R.id.manage_ok).performClick();
        assertEquals(manage.getString(R.string.wrong_old_passcode), message.getText().toString());
        // 5678 is also rejected as the old passcode, and the stored passcode stays "1234".
        input.setText("5678");
        manage.findViewById(R.id.manage_ok).performClick();
        assertEquals("1234", DataStore.getString("passcode", null));
        // The right old passcode is accepted; manage_pin then picks a PIN, and the next entry,
        // 5678, becomes the passcode.
        input.setText("1234");
        manage.findViewById(R.id.manage_ok).performClick();
        manage.findViewById(R.id.manage_pin).performClick();
        input.setText("5678");
        manage.findViewById(R.id.manage_ok).performClick();
        assertEquals("5678", DataStore.getString("passcode", null));
        // The default passed is true, so false here means false was actually stored.
        assertFalse(DataStore.getBoolean("isPatternSet", true));
        assertTrue(manage.isFinishing());
    }

    @Test
    public void soundSwitchSilencesTheLockScreensKeypad() {
        openSettings().findViewById(R.id.switch_sound).performClick();
        // One click on the switch turns sound off, and a LockAct built afterward reads that into
        // soundEnabled.
        assertFalse(Robolectric.buildActivity(LockAct.class).setup().get().soundEnabled);
    }

    @Test
    public void delayLockIsProOnly() {
        SettingsNewActivity settings = openSettings();
        settings.findViewById(R.id.delayLockLayout).performClick();
        // Without pro, the tap leaves the switch off, stores nothing and opens PurchaseAct.
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_delay_lock)).isChecked());
        assertFalse(DataStore.getBoolean("isDelayLock", false));
        assertEquals(PurchaseAct.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void faceDownNeedsAnAccelerometerAndThenSendsTheAppHome() throws Exception {
        // the system starts the manifest's providers (here the process lifecycle's); Robolectric does not
        Robolectric.setupContentProvider(InitializationProvider.class, "ws.teltaza.androidx-startup");
        SettingsNewActivity settings = openSettings();
        // With no accelerometer, the first tap shows the missing-sensor toast and leaves faceDown
        // off.
        settings.findViewById(R.id.faceDownLayout).performClick();
        assertEquals(settings.getString(R.string.phone_does_not_have_linear_accl_sensor), ShadowToast.getTextOfLatestToast());
        assertFalse(DataStore.getBoolean("faceDown", false));

        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // Once a sensor exists, the tap turns faceDown on; a listener registers afterward, so the
        // test waits for it before sending a face-down reading.
        settings.findViewById(R.id.faceDownLayout).performClick();
        assertTrue(DataStore.getBoolean("faceDown", false));
        VaultTest.waitFor(() -> !sensors.getListeners().isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, -9.6f}).build());
        VaultTest.waitFor(() -> {
            // peekNextStartedActivity leaves the intent in the queue, so it can be checked again
            // on each poll.
            Intent home = shadowOf(app).peekNextStartedActivity();
            return home != null && home.hasCategory(Intent.CATEGORY_HOME);
        });
    }
}
