/*
 * A mutable row with public fields, so locked can be changed in place without building a new row.
 */
package models;

import android.graphics.drawable.Drawable;

/**
 * One row of the app-lock list: an installed app and whether it is locked.
 */
public class AppItem {
    public String packageName;
    public String label;
    public Drawable icon;
    public boolean locked;

    public AppItem(String packageName, String label, Drawable icon, boolean locked) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.locked = locked;
    }

    /** Rows that stand for no app (an ad placed in the list) cannot be locked. */
    public boolean isLockable() {
        // This depends on packageName alone, so a row with a label but a null package still cannot
        // be locked.
        return packageName != null;
    }
}
