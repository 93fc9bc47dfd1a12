package ws.teltaza;

import android.app.Application;

/**
 * The application: one instance, reached from everywhere through {@link #getInstance()}.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
