package ws.teltaza;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The current passcode first. Then, from Settings (extras "CHANGE", "FromChangeWay"), a new one
 * of 2 to 4 digits is stored as "passcode"; from the uninstall shortcut ("isForUninstall"), the
 * system's uninstall screen for this app opens.
 */
public class ManageSpAct extends AppCompatActivity {

    private TextView message;
    private EditText passcodeInput;
    private boolean oldPasscodeEntered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_manage_sp);
        message = findViewById(R.id.manage_message);
        passcodeInput = findViewById(R.id.manage_passcode);
        findViewById(R.id.manage_ok).setOnClickListener(v -> onPasscodeEntered());
    }

    private void onPasscodeEntered() {
        String entered = passcodeInput.getText().toString();
        passcodeInput.setText("");
        if (!oldPasscodeEntered) {
            if (!entered.equals(DataStore.getString("passcode", null))) {
                message.setText(R.string.wrong_old_passcode);
            } else if (getIntent().getBooleanExtra("isForUninstall", false)) {
                MyApplication.skipLock = true;
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())));
                finish();
            } else {
                oldPasscodeEntered = true;
                message.setText(R.string.enter_new_passcode);
            }
        } else if (entered.length() < 2) {
            message.setText(R.string.set_passcode);
        } else {
            DataStore.setString("passcode", entered);
            Toast.makeText(this, R.string.passcode_changed, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
