/*
 * Runs a cleanup action once, when a lifecycle owner reaches onDestroy. isDestroyed lets callers
 * test whether an owner is null or already destroyed.
 */
package com.raltaDex;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.solvefen.CleanupAction;

public class LeakViper {
    public static void cleanupOnDestroy(LifecycleOwner owner, CleanupAction cleanup) {
        owner.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(final LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onCreate(owner);
            }

            @Override
            public void onStart(final LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
            }

            @Override
            public void onResume(final LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
            }

            @Override
            public void onPause(final LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
            }

            @Override
            public void onStop(final LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
            }

            @Override
            public void onDestroy(final LifecycleOwner owner) {
                // The observer unregisters itself before the cleanup runs, which drops the
                // lifecycle's reference to it and to the cleanup.
                owner.getLifecycle().removeObserver(this);
                cleanup.run();
            }
        });
    }

    public static boolean isDestroyed(LifecycleOwner owner) {
        // A null owner counts as destroyed, so callers can skip work with one check.
        return owner == null || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }
}
