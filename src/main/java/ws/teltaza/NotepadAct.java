/*
 * Edits one text note file whose path comes in the launching intent: onCreate loads or creates the
 * file, the save menu writes the editor text back and finishes, and back or up leave without
 * writing. When the faceDown preference is on, an accelerometer listener registered in onStart and
 * removed in onStop fires one configured action when the device lies face down, guarded by
 * actionPending. Every finish also shows an interstitial through AdHelper.
 */
package ws.teltaza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.raltaDex.AdHelper;
import ws.teltaza.videoDownloader.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotepadAct extends BaseActivity {


    /**
     * Read from the selectedPos preference: 0 sends the home intent, 1 launches the app named by
     * Package_Name, 2 opens URL_Name in a viewer; any other value does nothing.
     */
    public int actionMode;
    Toolbar toolbar;
    EditText editor;
    File noteFile;
    String filePath;

    String url;
    /**
     * Set on the first matching reading so later sensor events are ignored while the phone stays
     * face down; cleared only one second after onStop.
     */
    boolean actionPending = false;
    SharedPreferences prefs;
    /**
     * Holds the first accelerometer from the sensor list; stays null unless the faceDown
     * preference was on.
     */
    Sensor proximitySensor;
    SensorManager sensorManager;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the acceleration along the axis through the screen, about -9.8 m/s²
                // when the screen faces the ground.
                float z = event.values[2];
                // only react when the device lies face down
                if (!((z > 9.0f) && (z < 10.0f)) && (z > -10.0f) && (z < -9.0f)) {

                    if (actionPending)
                        return;
                    actionPending = true;
                    if (actionMode == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(NotepadAct.this, packageName);
                    }
                    if (actionMode == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent visitWebSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(visitWebSiteIntent);
                    }

                    if (actionMode == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                }

            } catch (Exception ex) {
            }

        }
    };

    /**
     * Edits are dropped by finishing without writing the file, and no result is set.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {

        finish();
    }

    private void clearActionPending() {
        actionPending = false;
    }

    private void saveNote() {
        try {
            // This overwrites the whole file with the editor text. On IOException it says so and
            // returns without setting a result or finishing, so the note stays open.
            FileOutputStream fout = new FileOutputStream(filePath);
            OutputStreamWriter osw = new OutputStreamWriter(fout);
            osw.write(editor.getText().toString());
            osw.close();
            // Tells the launching activity the note was written; reached only when the write and
            // close succeeded.
            setResult(RESULT_OK);
            finish();

        } catch (IOException e) {
            Snackbar.make(editor, getString(R.string.operation_failed), Snackbar.LENGTH_SHORT).show();
        }


    }

    @Override
    public void finish() {
        super.finish();
        // Runs after the normal finish, so saving, discarding and the up button all show the
        // interstitial.
        AdHelper.showInterstitial(this, null);
    }


    @Override
    public void onBackPressed() {
        // A non-empty editor counts as unsaved even when it matches the file; an empty one leaves
        // at once without writing.
        if (!editor.getText().toString().isEmpty())
            new AlertDialog.Builder(this)
                    .setTitle(R.string.discard)
                    .setMessage(R.string.unsaved_note)
                    .setPositiveButton(R.string.discard, (dialog, which) -> onDiscardConfirmed(dialog, which)
                    )
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_note_editor);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textViewDate = findViewById(R.id.tv_for_Date);
        editor = findViewById(R.id.etText);
        // Required extra: a null path makes the File constructor throw.
        filePath = getIntent().getStringExtra("filePath");
        noteFile = new File(filePath);

        String name = noteFile.getName();
        try {
            // Title is the name up to its last dot, so notes.backup.txt gives notes.backup.
            String filename = name.substring(0, name.lastIndexOf("."));

            getSupportActionBar().setTitle("" + filename);
        } catch (Exception e) {
            // name has no extension
        }

        // A missing file is created empty so a later save writes to an existing path; a failure is
        // ignored and the editor stays empty.
        if (!noteFile.exists())
            try {
                noteFile.createNewFile();
            } catch (IOException ignored) {
            }
        else {
            //Turn the existing file into a StringBuilder
            StringBuilder text = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(noteFile));
                String line;

                while ((line = br.readLine()) != null)
                    text.append(line).append('\n');
                editor.setText(text);

                try {
                    // Puts the cursor before that trailing newline; for an empty file the index is
                    // -1 and the exception is swallowed.
                    editor.setSelection(text.length() - 1);
                } catch (Exception ignored) {
                }
                try {
                    if (br != null)
                        br.close();
                } catch (IOException ignored) {
                }
            } catch (IOException e) {
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMM,d hh:mm:a");
        Calendar calendar = Calendar.getInstance();
        // Shows when the editor was opened, not when the file was last changed.
        textViewDate.setText(sdf.format(calendar.getTime()));


        try {
            // Sensor fields stay null unless faceDown is on, which keeps onStart and onStop away
            // from the sensor service; get(0) throws when no accelerometer is listed and the
            // exception is swallowed.
            if (prefs.getBoolean("faceDown", false)) {
                actionMode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                proximitySensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_note, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A non-empty save falls through to the later checks; on success saveNote has already
        // finished the activity.
        if (item.getItemId() == R.id.action_save)
            if (editor.getText().toString().isEmpty()) {
                Snackbar.make(editor, getString(R.string.can_not_save_empty_menu_note), Snackbar.LENGTH_SHORT).show();
                return true;
            } else {
                saveNote();

            }

        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        try {
            // Listening only while the activity is started limits face-down detection to when the
            // note is visible.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) {
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
            // Clearing one second after stopping keeps an action that just moved the user away
            // from firing again at once, while a later return re-arms it.
            new Handler().postDelayed(() -> clearActionPending(), 1000);
        } catch (Exception ignored) {
        }

    }
}
