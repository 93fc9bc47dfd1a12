/*
 * Checks the current passcode, then either opens the system's uninstall screen for this app or
 * lets the user set a new passcode or a pattern. One OK handler works in two stages, switched by
 * oldPasscodeEntered: the first entry must match the stored passcode, and later entries become the
 * new passcode. The pattern route needs the same pattern drawn twice, with firstPattern keeping
 * the first drawing between calls to onComplete. show switches which of the three panels is
 * visible and sets the message to match.
 */
package ws.teltaza;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

/**
 * The current passcode first. Then, from Settings (extras "CHANGE", "FromChangeWay"), the way the
 * apps unlock: a new passcode of 2 to 4 digits, stored as "passcode", or a pattern drawn twice,
 * stored as "pattern" (the clock keeps its passcode); from the uninstall shortcut
 * ("isForUninstall"), the system's uninstall screen for this app opens.
 */
public class ManageSpAct extends AppCompatActivity implements PatternLockViewListener {

    private TextView message;
    private EditText passcodeInput;
    /**
     * False until the stored passcode is typed. After that the OK button saves a new passcode
     * instead of checking the old one.
     */
    private boolean oldPasscodeEntered;
    private View passcodeEntry, ways;
    private PatternLockView patternView;
    /**
     * The first drawing of the new pattern, or null while none is waiting. A mismatch resets it,
     * so two matching drawings are needed again.
     */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_manage_sp);
        message = findViewById(R.id.manage_message);
        passcodeInput = findViewById(R.id.manage_passcode);
        passcodeEntry = findViewById(R.id.manage_entry);
        ways = findViewById(R.id.manage_ways);
        patternView = findViewById(R.id.manage_pattern_view);
        patternView.addPatternLockListener(this);
        findViewById(R.id.manage_ok).setOnClickListener(v -> onPasscodeEntered());
        findViewById(R.id.manage_pin).setOnClickListener(v -> show(passcodeEntry, R.string.enter_new_passcode));
        findViewById(R.id.manage_pattern).setOnClickListener(v -> show(patternView, R.string.draw_pattern));
    }

    /** Shows one of the passcode entry, the choice of the way and the pattern, with its message. */
    private void show(View shown, int text) {
        for (View v : new View[]{passcodeEntry, ways, patternView}) v.setVisibility(v == shown ? View.VISIBLE : View.GONE);
        message.setText(text);
    }

    private void onPasscodeEntered() {
        String entered = passcodeInput.getText().toString();
        // The field is cleared on every press, so a wrong or too-short entry has to be typed again
        // in full.
        passcodeInput.setText("");
        if (!oldPasscodeEntered) {
            // When no passcode is stored, the null default never equals the entered text, so this
            // stage can't be passed.
            if (!entered.equals(DataStore.getString("passcode", null))) {
                message.setText(R.string.wrong_old_passcode);
            } else if (getIntent().getBooleanExtra("isForUninstall", false)) {
                // The uninstall screen sends this app to the background; skipLock stops the relock
                // from asking for the passcode when the app comes back.
                MyApplication.skipLock = true;
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
                finish();
            } else {
                oldPasscodeEntered = true;
                // Without FromChangeWay the passcode field stays in view, and the next OK sets a
                // new passcode.
                if (getIntent().getBooleanExtra("FromChangeWay", false)) show(ways, R.string.choose_unlock_way);
                else message.setText(R.string.enter_new_passcode);
            }
        } else if (entered.length() < 2) {
            message.setText(R.string.set_passcode);
        } else {
            DataStore.setString("passcode", entered);
            // Saving a passcode switches unlocking from pattern back to passcode.
            DataStore.setBoolean("isPatternSet", false);
            Toast.makeText(this, R.string.passcode_changed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onComplete(List<PatternLockView.Dot> pattern) {
        // The pattern becomes a string so the two drawings can be compared with equals; the same
        // string is what gets stored.
        String drawn = PatternLockUtils.patternToString(patternView, pattern);
        // Cleared at once, so the second drawing starts on an empty grid.
        patternView.clearPattern();
        if (firstPattern == null) {
            firstPattern = drawn;
            message.setText(R.string.draw_pattern_again);
        } else if (!firstPattern.equals(drawn)) {
            firstPattern = null;
            message.setText(R.string.patterns_differ);
        } else {
            DataStore.setString("pattern", drawn);
            DataStore.setBoolean("isPatternSet", true);
            Toast.makeText(this, R.string.pattern_set, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The remaining listener callbacks need no action.
     */
    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(List<PatternLockView.Dot> progressPattern) {
    }

    @Override
    public void onCleared() {
    }
}
