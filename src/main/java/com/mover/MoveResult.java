/*
 * SUCCESS when no item threw; skipped duplicates do not cause a FAILED.
 */
package com.mover;

/** How a move ended: every file in, or some could not be read. */
public enum MoveResult {
    SUCCESS, FAILED
}
