/*
 * A static-only utility, since the private constructor stops instances; onListReady ignores both
 * the listener and the list it is given.
 */
package com.mover;

import java.util.ArrayList;

/** The default handling of a {@link MoveListener}'s events. */
public final class MediaActionHelper {
    private MediaActionHelper() {
    }

    /** A ready list needs nothing more by default: the files are already in their folder. */
    public static void onListReady(MoveListener listener, ArrayList list) {
    }
}
