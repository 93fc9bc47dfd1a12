/*
 * Shows the splash layout with a native ad, waits for remote config, then either waits for
 * purchases to load or shows an interstitial. Both callbacks end in finishOk whatever their
 * boolean says, so the caller gets RESULT_OK once the chosen step completes. System bars are
 * hidden on create and again on each resume.
 */
package ws.teltaza;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.solvefen.KtHelper;
import com.solvefen.proAdQueue.AdLoadManager;

import kotlin.Unit;

import ws.teltaza.videoDownloader.Utility;

public class SplashAct extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this); super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splash);

        AdLoadManager.loadNativeAd(this, this,
                findViewById(R.id.bottom_ad),
                "splashBottom");

        // Wait for remote config, then run gating
        KtHelper.awaitForRemoteConfig(this, this::checkLaunchGate);

        // Hide the system bars, again whenever the lifecycle callback fires
        final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        {
            // Swiping shows the bars only for a moment, and the observer below hides them again on
            // every resume.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());

            getLifecycle().addObserver(new DefaultLifecycleObserver(){
                @Override
                public void onResume(LifecycleOwner owner) {
                    controller.hide(WindowInsetsCompat.Type.systemBars());
                }});
        }
    }

    /**
     * Checks if launch gate conditions are met (purchase wall or ad).
     */
    private Unit checkLaunchGate() {
        // The purchase wait runs only when the flag is on and the stored purchaseCount is at most
        // 3; a count of 4 takes the interstitial branch.
        if (Utility.startPurchaseBeforeIntro() && DataStore.getInt("purchaseCount", 0) <= 3) {
            KtHelper.awaitLoadingPurchase(this, this::onFirstCheckResult);
        } else {
            KtHelper.loadAndShowInter(this, this::onSecondCheckResult);
        }
        // Returning Unit lets this method serve as the Kotlin callback passed to
        // awaitForRemoteConfig.
        return Unit.INSTANCE;
    }

    /**
     * Marks the activity as successful and finishes it.
     */
    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    private void onSecondCheckResult(boolean adShown) {
        finishOk();
    }

    private void onFirstCheckResult(Boolean purchasesLoaded) {
        finishOk();
    }
}
