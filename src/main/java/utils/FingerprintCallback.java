/*
 * Receives the outcome of a fingerprint attempt: a success with its crypto object, an error, a
 * finger that did not match, or fingerprint being unusable.
 */
package utils;

import android.hardware.fingerprint.FingerprintManager;

/**
 * What a lock screen hears from {@link FingerprintHelper}.
 */
public interface FingerprintCallback {

    void onAuthenticated(FingerprintManager.CryptoObject cryptoObject);

    void onAuthError(int errorCode, String message);

    void onAuthFailed();

    /** No fingerprint can be read: none enrolled, or the permission is missing. */
    void onFingerprintDisabled();
}
