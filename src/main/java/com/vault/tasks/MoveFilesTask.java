/*
 * A background thread renames each item from srcFolder into destFolder, using only the item's file
 * name, and counts the renames that succeed; the listener gets "N file(s) moved" on the UI thread.
 */
package com.vault.tasks;

import android.app.Activity;

import com.callbacks.MoveListener;

import java.io.File;
import java.util.ArrayList;

/** Moves the listed files of one vault folder into another, off the main thread. */
public class MoveFilesTask {
    private final Activity activity;
    private final String srcFolder, destFolder;
    private final ArrayList<String> items;

    public MoveFilesTask(Activity activity, String srcFolder, String destFolder, ArrayList<String> items) {
        this.activity = activity;
        this.srcFolder = srcFolder;
        this.destFolder = destFolder;
        this.items = items;
    }

    public void start(MoveListener listener) {
        new Thread(() -> {
            int moved = 0;
            for (String item : items) {
                String name = new File(item).getName();
                // Example: item "/x/a.jpg" with srcFolder "/v/1" renames "/v/1/a.jpg", not
                // "/x/a.jpg".
                if (new File(srcFolder, name).renameTo(new File(destFolder, name))) moved++;
            }
            String msg = moved + " file(s) moved";
            activity.runOnUiThread(() -> listener.onMoved(msg));
        }).start();
    }
}
