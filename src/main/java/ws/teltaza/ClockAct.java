/*
 * Runs the clock gate. onCreate shows a prompt and, on a fresh start without relock, launches the
 * splash, whose result may lead to the intro and the paywall. Each OK press reads the field,
 * clears it and compares the entry. With no passcode stored, it saves an entry of at least two
 * characters. Otherwise the real passcode opens the vault or ends the relock, the decoy opens the
 * fake vault, and anything else counts as a wrong try.
 */
package ws.teltaza;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.solvefen.proAdQueue.AdLoadManager;

import ws.teltaza.changes.DelayLockHelper;
import ws.teltaza.videoDownloader.Utility;

/**
 * The launcher screen: a clock with the vault gate on it. The first run stores a passcode of up to
 * 4 digits as "passcode", the key the app-lock screens compare; later runs open the vault with it,
 * and the decoy passcode ("decoyPasscode", set by DecoyLockerAct) opens the fake vault. With
 * "relock" (MyApplication, back from the background) it stands over a vault screen: the passcode
 * returns to it, Back leaves the app.
 */
public class ClockAct extends AppCompatActivity {

    private TextView message;
    private EditText passcodeInput;
    private int wrongTries;

    /**
     * The splash gate runs first; on the first run (no passcode yet) the intro follows it, with the
     * paywall in front of it while the splash waited for the purchases (counted in "purchaseCount").
     */
    private final ActivityResultLauncher<Intent> splash = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Goes on only after a successful splash on a device without a passcode; a
                // cancelled splash, or a vault already set up, stays on the clock.
                if (result.getResultCode() == RESULT_OK && DataStore.getString("passcode", null) == null) {
                    startActivity(new Intent(this, IntroActivity.class));
                    int count = DataStore.getInt("purchaseCount", 0);
                    // The paywall is offered on at most four first-run splashes: counts 0 to 3
                    // pass and are raised, so a count of 4 stops it.
                    if (Utility.startPurchaseBeforeIntro() && count <= 3) {
                        DataStore.setInt("purchaseCount", count + 1);
                        Utility.startPurchase(this, false);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_clock);
        message = findViewById(R.id.clock_message);
        passcodeInput = findViewById(R.id.clock_passcode);
        findViewById(R.id.clock_ok).setOnClickListener(v -> onPasscodeEntered());
        // The prompt is chosen once at creation; onPasscodeEntered changes it later.
        message.setText(DataStore.getString("passcode", null) == null
                ? R.string.set_passcode : R.string.enter_passcode);
        AdLoadManager.loadNativeAd(this, this, findViewById(R.id.clock_ad), "clockBottom");
        if (getIntent().getBooleanExtra("relock", false)) {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() { finishAffinity(); }
            });
        } else if (savedInstanceState == null) {
            // Skipped when the activity is recreated, so a rotation does not run the splash again.
            splash.launch(new Intent(this, SplashAct.class));
        }
    }

    private void onPasscodeEntered() {
        String entered = passcodeInput.getText().toString();
        // Cleared before checking, so each try starts from an empty field whatever the outcome.
        passcodeInput.setText("");
        String passcode = DataStore.getString("passcode", null);
        if (passcode == null) {
            // ShortCutActivity counts a passcode shorter than 2 digits as a vault not set up.
            if (entered.length() < 2) {
                message.setText(R.string.set_passcode);
                return;
            }
            DataStore.setString("passcode", entered);
            // After saving, the next press compares the entry with the new passcode instead of
            // saving again.
            message.setText(R.string.your_app_lock_password_same_clock);
        } else if (entered.equals(passcode)) {
            wrongTries = 0;
            DelayLockHelper.restoreDelayLock();
            // A relocking clock closes and uncovers the vault screen; a normal start opens the
            // real vault.
            if (getIntent().getBooleanExtra("relock", false)) finish(); else openVault(false);
        } else if (entered.equals(DataStore.getString("decoyPasscode", null))) {
            // Reached only after the real passcode failed, so a decoy equal to it never opens the
            // fake vault. With no decoy set, equals(null) is false.
            wrongTries = 0;
            openVault(true);
        } else {
            wrongTries++;
            // The message shows the running count, for example 3 after three misses; the count
            // resets only on a correct passcode.
            message.setText(getString(R.string.wrong_passcode, wrongTries));
        }
    }

    /** The placement's interstitial first; the ad layer always calls back, shown or not. */
    private void openVault(boolean fake) {
        AdLoadManager.showAd(this, fake ? "ClockOpenFakeLocker" : "ClockUnlock",
                shown -> startActivity(new Intent(this, MainAct.class).putExtra("fromFake", fake)));
    }
}
