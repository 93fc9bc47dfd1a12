/*
 * A Robolectric test of the uninstall protection screen. The action button and the dialog's
 * positive button lead UninstallProtAct to ask the system for device admin for Administator. The
 * test then plays the system's part: it broadcasts enabled and disabled to that receiver and
 * returns the request's result. It checks that the receiver keeps the "uninstall" preference and
 * the toast in step, and that the screen relabels its button.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.velraria.Administator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UninstallProtectionTest {

    /** Turning protection on asks the system for device admin; the system's answers reach the screen and the receiver. */
    @Test
    public void turningProtectionOnAsksForDeviceAdmin() {
        UninstallProtAct screen = Robolectric.setupActivity(UninstallProtAct.class);
        Button action = screen.findViewById(R.id.action_protection);
        action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        ComponentName admin = new ComponentName(screen, Administator.class);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The broadcast is aimed at the admin receiver's component, as the system sends it once
        // admin is granted.
        screen.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("uninstall", false));
        assertEquals(screen.getString(R.string.app_uninstall_protection_enabled), ShadowToast.getTextOfLatestToast());
        // The button's label is checked after the request's result is delivered to the screen.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.turn_off_protection), action.getText().toString());

        screen.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so false means the receiver stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("uninstall", true));
    }
}
