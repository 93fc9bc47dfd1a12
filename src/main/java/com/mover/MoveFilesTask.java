/*
 * Runs as an AsyncTask: onStarted on the main thread, the transfer loop in the background, then
 * onListReady and onComplete back on the main thread. Each item is resolved through KtHelper to a
 * ContentItem that gives its name and kind. A name already in destDir counts as a duplicate, and
 * only a transfer that finishes without an exception is recorded. One failing item marks the
 * result FAILED, but the loop goes on with the rest.
 */
package com.mover;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.solvefen.KtHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import ws.teltaza.changes.ContentItem;

/**
 * Brings files (paths or content uris) into the vault folder destDir under their own names: a
 * file is moved with cut, else copied; a content uri is copied. A name destDir already holds is
 * a duplicate and is skipped.
 */
public class MoveFilesTask extends AsyncTask<Void, Void, MoveResult> {
    private final Context context;
    private final ArrayList<String> uris;
    private final boolean cut;
    private final String destDir;
    private final MoveListener listener;
    /**
     * movedUris and movedPaths grow together, so the same index names one item's source and its
     * vault copy.
     */
    private final ArrayList<String> movedUris = new ArrayList<>();
    private final ArrayList<String> movedPaths = new ArrayList<>();
    private int duplicates;

    public MoveFilesTask(Context context, ArrayList<String> uris, boolean cut, String destDir, MoveListener listener) {
        this.context = context;
        this.uris = uris;
        this.cut = cut;
        this.destDir = destDir;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStarted();
    }

    @Override
    protected MoveResult doInBackground(Void... params) {
        ContentResolver resolver = context.getContentResolver();
        MoveResult result = MoveResult.SUCCESS;
        for (String item : uris) {
            try {
                ContentItem source = KtHelper.INSTANCE.getContentItem(resolver, item);
                File dest = new File(destDir, source.getName());
                if (dest.exists()) {
                    // Example: when destDir already holds "a.jpg", an incoming "a.jpg" is left
                    // where it is and only raises this count.
                    duplicates++;
                    continue;
                }
                // Content uris are always copied, even with cut set, because only plain paths go
                // through moveFile.
                if (cut && !source.isContentUri()) {
                    FileUtils.moveFile(new File(item), dest);
                } else {
                    // try-with-resources closes the input stream whether or not the copy throws.
                    try (InputStream in = source.isContentUri() ? resolver.openInputStream(Uri.parse(item)) : new FileInputStream(item)) {
                        FileUtils.copyInputStreamToFile(in, dest);
                    }
                }
                movedUris.add(item);
                movedPaths.add(dest.getPath());
            } catch (Exception e) {
                result = MoveResult.FAILED;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(MoveResult result) {
        // onListReady gets the source items before onComplete reports the counts; imported is the
        // number of recorded paths, with duplicates excluded.
        listener.onListReady(movedUris);
        listener.onComplete(result, movedPaths.size(), duplicates, movedUris, movedPaths);
    }
}
