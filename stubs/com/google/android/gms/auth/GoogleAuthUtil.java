/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): the access tokens that
 * GoogleAccountCredential asks for. Only the account signed in through the GoogleSignIn stand-in
 * gets one; any other account has to sign in first.
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Ignores the scope and skips the SDK's main-thread check; the thrown exception's intent is
     * null.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws UserRecoverableAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(accountName)) {
            throw new UserRecoverableAuthException("NeedPermission", null);
        }
        return "token-" + accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
