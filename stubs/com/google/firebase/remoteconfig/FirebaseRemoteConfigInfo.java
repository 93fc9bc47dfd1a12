/* Replacement for Firebase Remote Config's fetch state (see FirebaseRemoteConfig). */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    int getLastFetchStatus();
}
