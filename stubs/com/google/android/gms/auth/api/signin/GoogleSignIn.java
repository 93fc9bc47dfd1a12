/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): the signed-in account is the one
 * that a run or a test sets with signIn(email); there is none by default.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /** The stand-in's own entry: what the sign-in screen would leave behind (null signs out). */
    public static void signIn(String email) {
        account = email == null ? null : new GoogleSignInAccount(email);
    }
}
