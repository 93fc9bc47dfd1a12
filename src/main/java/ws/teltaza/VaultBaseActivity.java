/*
 * Shared base for the vault's screens: a restricted-mode flag for subclasses, and one permission
 * check that maps a key to the camera or media-storage permissions, checks them and asks through
 * PermissionX only when some are missing.
 */
package ws.teltaza;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.permissionx.guolindev.PermissionX;

import java.util.Arrays;
import java.util.List;

import ws.teltaza.videoDownloader.Utility;

/**
 * Base of the vault's newer screens.
 */
public class VaultBaseActivity extends AppCompatActivity {

    /** Hides the rows that reach the passcodes and the backups; no screen in the tree sets it. */
    protected boolean restrictedMode;

    /**
     * Holds the activity itself as a Context field, set when the object is constructed.
     */
    protected final Context context = this;

    /** Asks for the permissions behind key ("CAMERA_PERMISSION", "WRITE_EXTERNAL_STORAGE"), then answers callBack. */
    protected void checkPermission(vaultPermission.PermissionCallBack callBack, String key) {
        // Any key other than "CAMERA_PERMISSION" takes the storage branch; from Android 13 the two
        // media-read permissions replace the old read and write storage pair.
        List<String> permissions = key.equals("CAMERA_PERMISSION") ? Arrays.asList(Manifest.permission.CAMERA)
                : Utility.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU) ? Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
                : Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = true;
        for (String permission : permissions) {
            // The &= checks every permission, so granted stays true only if all of them are held.
            granted &= ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        // When everything is already held, the callback runs at once and no dialog is shown.
        if (granted) {
            callBack.onGranted();
            return;
        }
        PermissionX.init(this).permissions(permissions).request((allGranted, grantedList, deniedList) -> {
            // A partial grant, such as images allowed but video refused, counts as denied.
            if (allGranted) callBack.onGranted();
            else callBack.onDenied();
        });
    }
}
