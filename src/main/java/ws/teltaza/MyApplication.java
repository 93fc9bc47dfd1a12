package ws.teltaza;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The application: one instance, reached from everywhere through {@link #getInstance()}.
 */
public class MyApplication extends Application implements Configuration.Provider {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** WorkManager starts on first use with this (the cloud backup's worker). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
