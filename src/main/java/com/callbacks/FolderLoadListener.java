/*
 * Callbacks for a folder listing: onStart before the work, onLoaded with the results.
 */
package com.callbacks;

import java.util.ArrayList;

public interface FolderLoadListener {
    void onStart();

    void onLoaded(ArrayList<?> list);
}
