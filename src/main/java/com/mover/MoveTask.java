/*
 * For each vault path, the background loop looks up the file's realName row in table_files,
 * falling back to the vault file's own name. It then writes the file under that name into folder:
 * through the SAF tree when external, otherwise by a plain copy or move. Unless copying, it
 * removes the source and deletes the row. A path whose steps throw goes to failList; otherwise it
 * goes to successList. onPostExecute then reports on the main thread.
 */
package com.mover;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import ws.teltaza.AppLauncher;
import ws.teltaza.db.ClockDatabase;

/**
 * Moves vault files out of the vault, under their real names, into the folder AppLauncher.vaultPath
 * names when the task is made (unhide). A target on the SD card ("external") is written through the
 * stored SAF tree ("treeUri"). A moved file leaves the vault's database too.
 */
public class MoveTask extends AsyncTask<Void, Void, MoveResult> {
    private final Context context;
    private final ArrayList<String> files;
    private final boolean external;
    private final MoveListener listener;
    private final boolean copy;
    private final ArrayList<String> successList = new ArrayList<>();
    private final ArrayList<String> failList = new ArrayList<>();
    /**
     * Read once when the task is built, so a later change of AppLauncher.vaultPath does not
     * redirect a running task.
     */
    private final File folder = new File(AppLauncher.vaultPath);

    public MoveTask(Activity activity, ArrayList<String> files, boolean external, MoveListener listener,
                    String currentPath, String targetName, boolean copy, boolean restore) {
        this.context = activity.getApplicationContext();
        this.files = files;
        this.external = external;
        this.listener = listener;
        this.copy = copy;
    }

    @Override
    protected void onPreExecute() {
        listener.onStarted();
    }

    @Override
    protected MoveResult doInBackground(Void... voids) {
        for (String path : files) {
            File source = new File(path);
            // One query per file; try-with-resources closes the cursor after each item.
            try (Cursor c = ClockDatabase.getDatabase(false).getOpenHelper().getReadableDatabase()
                    .query("SELECT realName FROM table_files WHERE path = ?", new Object[]{path})) {
                // Example: a row whose realName is "trip.mp4" restores the file as trip.mp4; with
                // no row, the vault file keeps its own name.
                String name = c.moveToFirst() ? c.getString(0) : source.getName();
                if (external) {
                    String treeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("treeUri", null);
                    DocumentFile dir = AppLauncher.grantTreeUri(context, folder, Uri.parse(treeUri));
                    try (InputStream in = new FileInputStream(source);
                         OutputStream out = context.getContentResolver().openOutputStream(dir.createFile("video/*", name).getUri())) {
                        IOUtils.copy(in, out);
                    }
                    // The source is deleted only after the copy into the tree finished without an
                    // exception.
                    if (!copy) FileUtils.delete(source);
                } else if (copy) {
                    FileUtils.copyFile(source, new File(folder, name));
                } else {
                    FileUtils.moveFile(source, new File(folder, name));
                }
                // The row is removed only after the file transfer succeeded, so a failed transfer
                // leaves the database entry in place.
                if (!copy) ClockDatabase.getDatabase(false).getOpenHelper().getWritableDatabase()
                        .execSQL("DELETE FROM table_files WHERE path = ?", new Object[]{path});
                successList.add(path);
            } catch (Exception e) {
                failList.add(path);
            }
        }
        return failList.isEmpty() ? MoveResult.SUCCESS : MoveResult.FAILED;
    }

    @Override
    protected void onPostExecute(MoveResult result) {
        if (!failList.isEmpty()) listener.onMessage("Could not restore " + failList.size() + " file(s)");
        // onComplete receives the count of all given files, the failure count, and both lists.
        listener.onComplete(result, files.size(), failList.size(), successList, failList);
    }
}
