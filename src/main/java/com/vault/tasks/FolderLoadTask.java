/*
 * start calls onStart on the caller's thread. A new thread then lists only the subdirectories of
 * rootPath, sorts them by last-modified time, oldest first, and wraps each one as a FolderItem.
 * The list is posted to the main looper.
 */
package com.vault.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.callbacks.FolderLoadListener;
import com.models.FolderItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** Lists the folders under a vault root, oldest first, off the main thread. */
public class FolderLoadTask {
    private final String rootPath;

    public FolderLoadTask(Context context, String rootPath) {
        this.rootPath = rootPath;
    }

    public void start(FolderLoadListener listener) {
        listener.onStart();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File[] dirs = new File(rootPath).listFiles(File::isDirectory);
            ArrayList<FolderItem> list = new ArrayList<>();
            // listFiles gives null when the root is missing or unreadable; the listener then still
            // gets an empty list.
            if (dirs != null) {
                Arrays.sort(dirs, Comparator.comparingLong(File::lastModified));
                for (File dir : dirs) {
                    FolderItem item = new FolderItem();
                    item.path = dir.getPath();
                    item.name = dir.getName();
                    list.add(item);
                }
            }
            main.post(() -> listener.onLoaded(list));
        }).start();
    }
}
