/*
 * A single no-argument method, so a lambda or method reference can serve.
 */
package com.solvefen;

/**
 * Cleanup that LeakViper.cleanupOnDestroy runs once its owner is destroyed.
 */
public interface CleanupAction {
    void run();
}
