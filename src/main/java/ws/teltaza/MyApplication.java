/*
 * Holds process-wide state and ties the lock to the lifecycle of the app's screens. Activity
 * callbacks track two screens: the resumed one (currentActivity, which also gets the
 * screenshot-blocking flag) and the started one (startedActivity). When the process returns to the
 * foreground, RELOCK uses the started screen to open the clock lock. onCreate restores the
 * face-down and delay lock settings. It then starts the remote config fetch, whose completion sets
 * up the ads and posts configUpdateLiveData.
 */
package ws.teltaza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solvefen.proAdQueue.AdBaseConfig;
import com.solvefen.proAdQueue.AdLoadManager;

import java.util.List;

import ws.teltaza.changes.DelayLockHelper;
import ws.teltaza.changes.SensorCloseAppHelper;
import ws.teltaza.purchase.PurchaseData;

/**
 * The application: one instance, reached from everywhere through {@link #getInstance()}.
 */
public class MyApplication extends Application implements Configuration.Provider {

    /**
     * Set in onCreate, before any screen is created.
     */
    private static MyApplication instance;

    /** Set before this app opens another app, a system screen or an ad: no lock on the way back. */
    public static boolean skipLock;

    /** Cleared by the app-lock detector when the launcher comes back after a lock screen. */
    public static boolean appUnlocked;

    /** The subscriptions the paywall offers. */
    public PurchaseData purchaseData;

    /**
     * Only screens that are FragmentActivity instances are kept here; a plain Activity still gets
     * the screenshot flag but is never stored.
     */
    private static FragmentActivity currentActivity;

    /** The screen started last: the one in front when the app comes back to the foreground. */
    private static Activity startedActivity;

    /**
     * Back in the foreground on a vault screen: the clock asks the passcode again, unless this app
     * left for another one itself or the delay lock still holds.
     */
    private static final DefaultLifecycleObserver RELOCK = new DefaultLifecycleObserver() {
        @Override public void onStart(@NonNull LifecycleOwner owner) {
            Activity front = startedActivity;
            // No relock when no screen is started, when the vault home is not alive, or when the
            // screen in front is one of the listed lock, splash or intro screens.
            if (front == null || MainAct.instance == null || List.of(ClockAct.class, SplashAct.class, IntroActivity.class,
                    LockAct.class, FPHelperAct.class, LockNewAct.class).contains(front.getClass())) return;
            // skipLock excuses a single return to the foreground and is then cleared. An active
            // delay lock whose DelayLockHelper.isLocked() is true also skips the clock.
            if (skipLock) skipLock = false;
            else if (!(DataStore.getBoolean("isDelayLock", false) && DelayLockHelper.isLocked()))
                front.startActivity(new Intent(front, ClockAct.class).putExtra("relock", true));
        }
    };

    /** Set once the remote config's fetch is over (true when it activated new values); the splash waits for it. */
    public static final MutableLiveData<Boolean> configUpdateLiveData = new MutableLiveData<>();

    /** Screenshots of the app's screens are blocked unless the setting "isSSAllowed" allows them. */
    private boolean ssAllowed;

    public static MyApplication getInstance() {
        return instance;
    }

    /** The app's screen in front, or null (the face-down lock sends it home). */
    public static FragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setSsAllowed(boolean allowed) {
        ssAllowed = allowed;
        // The screen in front gets the change at once; every other screen picks it up when it next
        // resumes.
        if (currentActivity != null) applySsAllowed(currentActivity);
    }

    private void applySsAllowed(Activity activity) {
        if (ssAllowed) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        purchaseData = new PurchaseData(this);
        ssAllowed = DataStore.getBoolean("isSSAllowed", false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // The flag is set again on every resume, so a change to ssAllowed reaches each screen
            // by its next resume.
            @Override public void onActivityResumed(@NonNull Activity activity) {
                if (activity instanceof FragmentActivity) currentActivity = (FragmentActivity) activity;
                applySsAllowed(activity);
            }
            @Override public void onActivityPaused(@NonNull Activity activity) {
                // Cleared only if the paused screen is still the stored one, so a screen that
                // resumed in between keeps its place.
                if (activity == currentActivity) currentActivity = null;
            }
            @Override public void onActivityCreated(@NonNull Activity activity, Bundle state) {}
            // When screen A starts B, B's onStart runs before A's onStop, so the check in
            // onActivityStopped keeps B as startedActivity.
            @Override public void onActivityStarted(@NonNull Activity activity) { startedActivity = activity; }
            @Override public void onActivityStopped(@NonNull Activity activity) {
                if (activity == startedActivity) startedActivity = null;
            }
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) {}
            @Override public void onActivityDestroyed(@NonNull Activity activity) {}
        });
        // ProcessLifecycleOwner calls onStart when the first screen starts after all screens were
        // stopped, so RELOCK runs once per return to the foreground, not once per screen.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(RELOCK);
        // The face-down and delay lock settings hold across a restart.
        SensorCloseAppHelper.updateFaceDownLock();
        DelayLockHelper.restoreDelayLock();
        DelayLockHelper.applyDelayLock(true);
        // The ads start from the remote ad config (its built-in fallback when the value is empty).
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The listener runs whether the fetch succeeds or fails, so the ads are always set up and
        // the splash always gets a value. That value is true only when the task succeeded and new
        // values were activated.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            AdBaseConfig.initialize(remoteConfig.getString("adBaseConfig"));
            AdLoadManager.initializeAds(this);
            configUpdateLiveData.postValue(task.isSuccessful() && task.getResult());
        });
    }

    /** A screen that set the shared vault folder leaves: the next screen picks its own again. */
    public void cleanup(Context context) {
        AppLauncher.vaultPath = null;
    }

    /** Hands the stored premium state to everything that observes it. */
    public void updateProState() {
        // postValue lets this be called from any thread; observers get the value on the main
        // thread.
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
        // The default configuration, with no custom worker factory.
        return new Configuration.Builder().build();
    }
}
