/*
 * Checks each entry in order. Fewer than two characters asks again, and the real passcode is
 * refused. Anything else is stored as the decoy, confirmed on screen and followed by an
 * interstitial.
 */
package ws.teltaza;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvefen.proAdQueue.AdLoadManager;

/**
 * Settings: sets the decoy passcode ("decoyPasscode"), which opens the fake vault from the clock.
 * It must differ from the real passcode.
 */
public class DecoyLockerAct extends AppCompatActivity {

    private TextView message;
    private EditText passcodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_decoy_locker);
        message = findViewById(R.id.decoy_message);
        passcodeInput = findViewById(R.id.decoy_passcode);
        findViewById(R.id.decoy_ok).setOnClickListener(v -> onPasscodeEntered());
        AdLoadManager.loadNativeAd(this, this, findViewById(R.id.decoy_ad), "decoyLockerBottom");
    }

    private void onPasscodeEntered() {
        String entered = passcodeInput.getText().toString();
        // Cleared first, so each attempt starts from an empty field.
        passcodeInput.setText("");
        if (entered.length() < 2) {
            message.setText(R.string.set_decoy_passcode);
        } else if (entered.equals(DataStore.getString("passcode", null))) {
            message.setText(R.string.decoy_same_as_passcode);
        } else {
            // With no real passcode stored, the comparison above is false, so any entry of two or
            // more characters is accepted here.
            DataStore.setString("decoyPasscode", entered);
            message.setText(R.string.decoy_passcode_set);
            // No callback is given, so nothing here waits on the ad and the screen stays open.
            AdLoadManager.showAd(this, "DecoyLockerPassCodeSet", null);
        }
    }
}
