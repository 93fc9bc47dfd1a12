/*
 * Replacement for Firebase Remote Config (its servers can't be had here): fetchAndActivate fetches
 * one JSON object of key -> value from the URL in the setting "remoteConfigUrl", off the main
 * thread, and activates it. The activated values and the last fetch's status are kept in the
 * settings, as Firebase keeps them across starts. With the setting unset or the URL unreachable
 * nothing is fetched: each key keeps what was activated before, else its in-app default (false, "").
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import ws.teltaza.DataStore;

public final class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_FAILURE = 1;
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** True once a fetched object is activated; false (still a success) when nothing was fetched. */
    public Task<Boolean> fetchAndActivate() {
        String url = DataStore.getString("remoteConfigUrl", "");
        if (url.isEmpty()) return Tasks.forResult(false);
        TaskCompletionSource<Boolean> done = new TaskCompletionSource<>();
        // Every call fetches anew; Firebase answers from its cache until the minimum fetch
        // interval, 12 hours by default, has passed.
        new Thread(() -> {
            boolean fetched = false;
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                new JSONObject(json);
                DataStore.setString("remoteConfigValues", json);
                fetched = true;
            } catch (IOException | JSONException e) {
                Log.w("FirebaseRemoteConfig", "Fetch failed: " + url, e);
            }
            DataStore.setInt("remoteConfigFetchStatus", fetched ? LAST_FETCH_STATUS_SUCCESS : LAST_FETCH_STATUS_FAILURE);
            // Firebase would fail the task when the fetch fails, not give false.
            done.setResult(fetched);
        }).start();
        return done.getTask();
    }

    public FirebaseRemoteConfigInfo getInfo() {
        int status = DataStore.getInt("remoteConfigFetchStatus", LAST_FETCH_STATUS_NO_FETCH_YET);
        return () -> status;
    }

    /** A JSON true or the string "true". */
    public boolean getBoolean(String key) {
        // Firebase also takes "1", "yes" and "on" as true; these give false here.
        return values().optBoolean(key);
    }

    public String getString(String key) {
        return values().optString(key);
    }

    private static JSONObject values() {
        try {
            return new JSONObject(DataStore.getString("remoteConfigValues", "{}"));
        } catch (JSONException e) {
            throw new IllegalStateException(e); // only an object that parsed is stored
        }
    }
}
