/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): the token error that
 * GoogleAccountCredential catches.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
