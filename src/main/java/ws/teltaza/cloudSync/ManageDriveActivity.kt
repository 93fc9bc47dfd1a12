package ws.teltaza.cloudSync

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import ws.teltaza.DataStore
import ws.teltaza.R

/**
 * Cloud backup (Settings): the Google account, the state of the backup from its work, a start and
 * a disconnect.
 */
class ManageDriveActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_manage_drive)
        val account = GoogleSignIn.getLastSignedInAccount(this)
        findViewById<TextView>(R.id.drive_account).text = account?.email ?: getString(R.string.drive_no_account)
        val status = findViewById<TextView>(R.id.drive_status)
        CloudBackupService.observeStatus(this).observe(this) { (state, progress) ->
            status.text = progress?.getString("message") ?: state.name
        }
        findViewById<Button>(R.id.drive_start).apply {
            isEnabled = account != null
            setOnClickListener {
                DataStore.setString("cloudEmail", account!!.email)
                DataStore.setBoolean("isBackupEnabled", true)
                CloudBackupService.schedule(false, false)
            }
        }
        // As an auth error does: the backup forgets the account, then its work is cancelled.
        findViewById<Button>(R.id.drive_disconnect).setOnClickListener {
            DataStore.edit {
                it.remove("isBackupEnabled")
                it.remove("cloudEmail")
            }
            CloudBackupService.schedule(true, false)
        }
    }
}
