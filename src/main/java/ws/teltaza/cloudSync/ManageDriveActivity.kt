/*
 * A settings screen that signs a Google account in, shows it, and turns the cloud backup on or off
 * through DataStore keys and CloudBackupService.schedule. The account shown comes from Google
 * Sign-In's last account when the screen opens, and later from the sign-in result. A status line
 * follows the backup work live.
 */
package ws.teltaza.cloudSync

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import ws.teltaza.DataStore
import ws.teltaza.R

/**
 * Cloud backup (Settings): the Google account with a sign-in, the state of the backup from its
 * work, a start and a disconnect.
 */
class ManageDriveActivity : AppCompatActivity() {

    /**
     * Built on first use, once the activity can serve as its context; it also requests the email,
     * which the start button stores.
     */
    private val signInClient by lazy {
        GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build())
    }

    /**
     * Registered as a property so the launcher exists before the activity starts, as the result
     * API requires. A cancelled or failed sign-in leaves the screen as it was.
     */
    private val signIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(it.data)
        if (task.isSuccessful) showAccount(task.result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_manage_drive)
        showAccount(GoogleSignIn.getLastSignedInAccount(this))
        val status = findViewById<TextView>(R.id.drive_status)
        // Shows the work's progress message while there is one, and otherwise the name of its
        // state.
        CloudBackupService.observeStatus(this).observe(this) { (state, progress) ->
            status.text = progress?.getString("message") ?: state.name
        }
        findViewById<Button>(R.id.drive_sign_in).setOnClickListener { signIn.launch(signInClient.signInIntent) }
        findViewById<Button>(R.id.drive_start).setOnClickListener {
            // The email and the flag are stored before the work is scheduled;
            // DriveSync.isServiceRunning reads this flag.
            DataStore.setString("cloudEmail", GoogleSignIn.getLastSignedInAccount(this)!!.email)
            DataStore.setBoolean("isBackupEnabled", true)
            CloudBackupService.schedule(false, false)
        }
        // The account is signed out; then, as an auth error does, the backup forgets it and its
        // work is cancelled (the status turns CANCELLED).
        findViewById<Button>(R.id.drive_disconnect).setOnClickListener {
            signInClient.signOut().addOnCompleteListener(this) {
                DataStore.edit {
                    it.remove("isBackupEnabled")
                    it.remove("cloudEmail")
                }
                CloudBackupService.schedule(true, false)
                showAccount(null)
            }
        }
    }

    /**
     * With no account, the placeholder text is shown and the start button is disabled.
     */
    private fun showAccount(account: GoogleSignInAccount?) {
        findViewById<TextView>(R.id.drive_account).text = account?.email ?: getString(R.string.drive_no_account)
        findViewById<Button>(R.id.drive_start).isEnabled = account != null
    }
}
