package ws.teltaza;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solvefen.proAdQueue.AdBaseConfig;
import com.solvefen.proAdQueue.AdLoadManager;

import ws.teltaza.purchase.PurchaseData;

/**
 * The application: one instance, reached from everywhere through {@link #getInstance()}.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /** Set before another app or system screen is started, so that coming back does not lock. */
    public static boolean skipLock;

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
}
