/*
 * Gives screens a permission check and a permission request whose follow-up runs only when every
 * permission asked for is granted. The launcher is registered as a field initializer, because the
 * result API requires registration before the activity starts. The pending follow-up is kept in a
 * field until the result arrives.
 */
package ws.teltaza;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * The screens' common superclass.
 */
public class BaseActivity extends AppCompatActivity {

    private Runnable onPermissionsGranted;
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permissions; onGranted runs once all are granted. The flag, false from its only caller, changes nothing. */
    public void askPermission(Runnable onGranted, boolean unused, String... permissions) {
        // A second request made before the first result arrives replaces the pending follow-up.
        onPermissionsGranted = onGranted;
        permissionLauncher.launch(permissions);
    }

    private void onPermissionsResult(Map<String, Boolean> result) {
        // Any denial, even one among several, skips the follow-up. It is cleared either way, so a
        // later result cannot run it again.
        if (onPermissionsGranted != null && !result.containsValue(false)) onPermissionsGranted.run();
        onPermissionsGranted = null;
    }
}
