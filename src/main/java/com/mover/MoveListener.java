/*
 * The move tasks call these on the main thread: onStarted first and onComplete last, with
 * onListReady or onMessage in between, depending on the task.
 */
package com.mover;

import java.util.ArrayList;

/** What a {@link MoveFilesTask} reports while it brings files into the vault. */
public interface MoveListener {
    void onMessage(String msg);

    void onStarted();

    void onListReady(ArrayList list);

    void onComplete(MoveResult result, int imported, int duplicates, ArrayList<String> movedUris, ArrayList<String> movedPaths);
}
