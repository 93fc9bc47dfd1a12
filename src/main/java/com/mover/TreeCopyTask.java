/*
 * Works on a copy of the path list on its own thread. Each file is looked up by name in the
 * DocumentFile that AppLauncher.grantTreeUri returns for its parent folder and the given tree, and
 * is then deleted. Only successful deletes are counted. The result goes to the listener on the UI
 * thread, with confirmed always true and expected set to the number of paths.
 */
package com.mover;

import android.app.Activity;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

import ws.teltaza.AppLauncher;

/**
 * Removes through the granted SD-card tree the files that a move into the vault left behind there,
 * then tells the listener how many of them went.
 */
public class TreeCopyTask {
    public interface Listener {
        void onDone(boolean confirmed, int processed, int expected);
    }

    public TreeCopyTask(Activity activity, ArrayList<String> paths, Uri treeUri, Listener listener) {
        ArrayList<String> files = new ArrayList<>(paths);
        new Thread(() -> {
            int processed = 0;
            for (String path : files) {
                File file = new File(path);
                DocumentFile doc = AppLauncher.grantTreeUri(activity, file.getParentFile(), treeUri).findFile(file.getName());
                if (doc != null && doc.delete()) processed++;
            }
            int done = processed;
            activity.runOnUiThread(() -> listener.onDone(true, done, files.size()));
        }).start();
    }
}
