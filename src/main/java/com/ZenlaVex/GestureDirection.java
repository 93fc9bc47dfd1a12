/*
 * GestureListener reports one with each drag move; RIGHT and DOWN mean positive offsets.
 */
package com.ZenlaVex;

/** The way a finger drags over the player. */
public enum GestureDirection {
    LEFT, RIGHT, UP, DOWN
}
