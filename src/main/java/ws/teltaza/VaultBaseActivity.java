package ws.teltaza;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the vault's newer screens.
 */
public class VaultBaseActivity extends AppCompatActivity {

    /** Hides the rows that reach the passcodes and the backups; no screen in the tree sets it. */
    protected boolean restrictedMode;
}
