/*
 * Shows a numeric passcode prompt and reports to the callback whether the entry matches the stored
 * passcode.
 */
package bellatro.lockapps;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ws.teltaza.DataStore;
import ws.teltaza.R;

/** Asks the vault passcode before a screen opens the SD card to the app. */
public final class LockManager {
    private LockManager() {
    }

    public interface LockCallback {
        void onLockResult(boolean passwordCorrect);
    }

    public static void showSdCardDialog(Activity activity, LockCallback callback, boolean cancelable) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity).setTitle(R.string.enter_passcode).setView(input).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, (dialog, which) -> callback.onLockResult(
                        input.getText().toString().equals(DataStore.getString("passcode", null))))
                .show();
    }
}
