/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): the error GoogleAccountCredential
 * catches when Play services are missing; nothing here throws it.
 */
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message) {
        super(message, null);
    }

    /**
     * Always 1, where the SDK reports the status it found.
     */
    public int getConnectionStatusCode() {
        return 1;
    }
}
