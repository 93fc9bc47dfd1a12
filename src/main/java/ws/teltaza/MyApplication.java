package ws.teltaza;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solvefen.proAdQueue.AdBaseConfig;
import com.solvefen.proAdQueue.AdLoadManager;

import ws.teltaza.purchase.PurchaseData;

/**
 * The application: one instance, reached from everywhere through {@link #getInstance()}.
 */
public class MyApplication extends Application implements Configuration.Provider {

    private static MyApplication instance;

    /** Set before this app opens another app, a system screen or an ad: no lock on the way back. */
    public static boolean skipLock;

    /** Cleared by the app-lock detector when the launcher comes back after a lock screen. */
    public static boolean appUnlocked;

    /** The subscriptions the paywall offers. */
    public PurchaseData purchaseData;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        purchaseData = new PurchaseData(this);
        // The ads start from the remote ad config (its built-in fallback when the value is empty).
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            AdBaseConfig.initialize(remoteConfig.getString("adBaseConfig"));
            AdLoadManager.initializeAds(this);
        });
    }

    /** Hands the stored premium state to everything that observes it. */
    public void updateProState() {
        PurchaseHelper.getPremiumStatus().postValue(Utils.isPro());
    }

    /** The purchase is gone: the Pro-only delay lock, which nothing checks again, is turned off. */
    public void onPremiumExpired() {
        DataStore.setBoolean("isDelayLock", false);
    }

    /** WorkManager starts on first use with this (the cloud backup's worker). */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
