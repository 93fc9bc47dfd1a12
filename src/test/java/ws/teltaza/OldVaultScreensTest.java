/*
 * Tests screens that work on the lockerVault folders under the app's files. It covers MoveFileAct
 * moving a file into another folder, and the face-down sensor sending MoveFileAct home each time
 * the screen returns. It also covers NotepadAct saving a note and reopening it, and keeping the
 * text when the file cannot be written. AppLauncher.vaultPath is static, so it is reset after each
 * test.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.models.FolderItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class OldVaultScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppLauncher.vaultPath = null; // static: the next test's files folder is another
    }

    @Test
    public void movingFilesPutsThemIntoThePickedVaultFolder() throws Exception {
        File trip = new File(app.getFilesDir(), "lockerVault/Trip");
        File work = new File(app.getFilesDir(), "lockerVault/Work");
        // && short-circuits, so a failed trip.mkdirs skips work.mkdirs; both folders must be newly
        // created for the assertion to pass.
        assertTrue(trip.mkdirs() && work.mkdirs());
        File photo = new File(trip, "beach.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Intent intent = new Intent(app, MoveFileAct.class).putExtra("srcFolder", trip.getPath())
                .putStringArrayListExtra("listItems", new ArrayList<>(List.of(photo.getPath())));
        MoveFileAct act = Robolectric.buildActivity(MoveFileAct.class, intent).setup().get();
        GridView grid = act.findViewById(R.id.gridView1);
        // The grid's adapter may still be unset right after setup, so the test waits until both
        // Trip and Work are listed.
        VaultTest.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // The folder order is not fixed, so Work's position is found by name: if position 0 is
        // Trip, Work is at 1.
        int target = ((FolderItem) grid.getItemAtPosition(0)).name.equals("Work") ? 0 : 1;
        grid.performItemClick(null, target, target);
        // The move is confirmed through the dialog's rlDelete row.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        VaultTest.waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertFalse(photo.exists());
        // The moved file now lies in Work and keeps its three bytes.
        assertEquals(3, new File(work, "beach.jpg").length());
    }

    @Test
    public void faceDownSendsMoveFilesHomeAgainAfterComingBack() {
        // The faceDown preference is on, and an accelerometer is added below so MoveFileAct has a
        // sensor to listen to.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("faceDown", true).commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        File trip = new File(app.getFilesDir(), "lockerVault/Trip");
        assertTrue(trip.mkdirs());
        ActivityController<MoveFileAct> move = Robolectric.buildActivity(MoveFileAct.class, new Intent(app, MoveFileAct.class)
                .putExtra("srcFolder", trip.getPath()).putStringArrayListExtra("listItems", new ArrayList<>())).setup();
        for (int flip = 0; flip < 2; flip++) {
            // A z reading of -9.6 is about minus one g, the reading of a phone lying screen down;
            // each such event starts the home screen.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, -9.6f}).build());
            Intent home = shadowOf(move.get()).getNextStartedActivity();
            assertTrue(home != null && home.hasCategory(Intent.CATEGORY_HOME));
            // Leaving and coming back through stop, restart and resume must restore the reaction,
            // so the second flip has to start home again.
            move.pause().stop().restart().start().resume();
        }
    }

    @Test
    public void savedNoteLandsInItsFileAndReopensWithItsText() throws Exception {
        File note = new File(app.getFilesDir(), "lockerVault/Notes/shopping.txt");
        // Only the Notes folder is created; the save writes the file itself.
        assertTrue(note.getParentFile().mkdirs());
        Intent intent = new Intent(app, NotepadAct.class).putExtra("filePath", note.getPath());
        NotepadAct act = Robolectric.buildActivity(NotepadAct.class, intent).setup().get();
        ((EditText) act.findViewById(R.id.etText)).setText("milk\neggs");
        shadowOf(act).clickMenuItem(R.id.action_save);
        // A successful save finishes the activity with RESULT_OK.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("milk\neggs", Files.readString(note.toPath()));

        NotepadAct reopened = Robolectric.buildActivity(NotepadAct.class, intent).setup().get();
        assertEquals("shopping", reopened.getSupportActionBar().getTitle().toString());
        // Reopening shows the saved text with a trailing newline added, and the title is the file
        // name without ".txt".
        assertEquals("milk\neggs\n", ((EditText) reopened.findViewById(R.id.etText)).getText().toString());
    }

    @Test
    public void noteThatCannotBeWrittenStaysOpen() throws Exception {
        File folder = new File(app.getFilesDir(), "lockerVault/Notes");
        assertTrue(folder.mkdirs());
        File note = new File(folder, "todo.txt");
        NotepadAct act = Robolectric.buildActivity(NotepadAct.class,
                new Intent(app, NotepadAct.class).putExtra("filePath", note.getPath())).setup().get();
        // note.delete must succeed, so opening the note has already created its file; the folder
        // can be deleted only after the file, which makes the later save fail.
        assertTrue(note.delete() && folder.delete());
        ((EditText) act.findViewById(R.id.etText)).setText("call back");
        shadowOf(act).clickMenuItem(R.id.action_save);
        // A failed save keeps the activity open with the typed text, and after the looper idles a
        // snackbar shows operation_failed.
        assertFalse(act.isFinishing());
        assertEquals("call back", ((EditText) act.findViewById(R.id.etText)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = act.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(act.getString(R.string.operation_failed), message.getText().toString());
    }
}
