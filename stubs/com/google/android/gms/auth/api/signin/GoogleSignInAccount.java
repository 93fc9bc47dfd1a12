/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): a signed-in Google account.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
