/*
 * Edits the backup e-mail. The field opens with the stored value. The save button trims the text
 * and shows an error on the field for anything that is not an e-mail address. A valid address is
 * stored, returned as the result, and the screen closes.
 */
package ws.teltaza;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The backup e-mail, opened from Settings (extras "fromReset", "fromSetting"): stored as
 * "regEmail" and handed back as the result extra "email".
 */
public class BackupEmailAct extends AppCompatActivity {

    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_backup_email);
        emailInput = findViewById(R.id.email_input);
        emailInput.setText(DataStore.getString("regEmail", ""));
        findViewById(R.id.email_save).setOnClickListener(v -> saveEmail());
    }

    private void saveEmail() {
        String email = emailInput.getText().toString().trim();
        // Patterns.EMAIL_ADDRESS also rejects empty text, so saving a blank field shows the error
        // and stores nothing.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.invalid_email));
            return;
        }
        DataStore.setString("regEmail", email);
        setResult(RESULT_OK, new Intent().putExtra("email", email));
        finish();
    }
}
