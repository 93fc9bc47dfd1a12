/*
 * A single callback that receives a text summary once a move finishes.
 */
package com.callbacks;

public interface MoveListener {
    void onMoved(String msg);
}
