/*
 * Holds only PermissionCallBack, which reports a permission request's outcome back.
 */
package ws.teltaza;

/** The answer to a permission that a vault screen asks for through VaultBaseActivity.checkPermission. */
public class vaultPermission {

    public interface PermissionCallBack {
        void onGranted();

        void onDenied();
    }
}
