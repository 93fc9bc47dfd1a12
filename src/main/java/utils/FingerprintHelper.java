/*
 * Wraps one fingerprint session. startAuth checks hardware, enrolment and permission, then asks
 * FingerprintManager to authenticate with this object as the system callback. Each system event is
 * forwarded to the FingerprintCallback. The cancellation signal is the shared state: it exists
 * only between startAuth and stopAuth, and while it is absent, errors are not reported.
 */
package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens for a fingerprint through the system's FingerprintManager and reports to a callback.
 */
@SuppressWarnings("deprecation")
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    private final Context context;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(Context context, FingerprintCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static FingerprintHelper create(Context context, FingerprintCallback callback) {
        return new FingerprintHelper(context, callback);
    }

    /**
     * Checks the context it is given, not the one the helper holds; startAuth passes its own.
     */
    public boolean canAuthenticate(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints()
                && context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public void startAuth() {
        if (!canAuthenticate(context)) {
            // When any of the four checks fails, it reports disabled instead of authenticating,
            // and no signal is created.
            callback.onFingerprintDisabled();
            return;
        }
        cancellationSignal = new CancellationSignal();
        // No crypto object is passed, so a success reports a null crypto object. Flags 0 is the
        // default, and a null handler delivers the callbacks on the main looper.
        context.getSystemService(FingerprintManager.class).authenticate(null, cancellationSignal, 0, this, null);
    }

    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onAuthenticated(result.getCryptoObject());
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // After stopAuth nothing more is reported, not even the cancel it causes.
        if (cancellationSignal == null) return;
        callback.onAuthError(errorCode, errString == null ? null : errString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that did not match; the session goes on and the signal is kept.
        callback.onAuthFailed();
    }
}
