/*
 * Every call fetches the application's default preferences again, so reads and writes from any
 * screen meet the same file. Writers use apply, which updates the in-memory values at once and
 * writes to disk later. observe wraps one key in LiveData that listens for changes only while it
 * has active observers.
 */
package ws.teltaza;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.function.Consumer;

/**
 * Typed access to the default SharedPreferences, so that the keys it writes are the ones the
 * older screens read with {@link PreferenceManager#getDefaultSharedPreferences}.
 */
public final class DataStore {

    private DataStore() {
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /** Changes several keys in one go. */
    public static void edit(Consumer<SharedPreferences.Editor> change) {
        SharedPreferences.Editor editor = getPreferences().edit();
        change.accept(editor);
        editor.apply();
    }

    /** The value of key, given again (and onChange run) each time it changes while observed. */
    public static LiveData<Object> observe(String key, Runnable onChange) {
        // Starts from the key's current value, or null when the key is absent.
        return new MutableLiveData<Object>(getPreferences().getAll().get(key)) {
            private final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, changed) -> {
                // The listener fires for every changed key in the file, so the other keys are
                // filtered out.
                if (key.equals(changed)) {
                    // onChange runs before the new value is set, so it still sees the old LiveData
                    // value.
                    onChange.run();
                    setValue(prefs.getAll().get(key));
                }
            };

            @Override
            protected void onActive() {
                // The listener is registered only while observed. It is kept in a field so it
                // stays reachable, because SharedPreferences holds its listeners weakly.
                getPreferences().registerOnSharedPreferenceChangeListener(listener);
            }

            @Override
            protected void onInactive() {
                getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
            }
        };
    }
}
