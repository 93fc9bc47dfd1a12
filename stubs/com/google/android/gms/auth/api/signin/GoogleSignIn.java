/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): the signed-in account is the one
 * that the stand-in's sign-in screen returns, or that a run or a test sets with signIn(email);
 * there is none by default.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** The extra under which SignInActivity hands back the e-mail address it took. */
    static final String EXTRA_EMAIL = "email";

    /**
     * Held only in memory, so it is gone when the process ends; the SDK keeps the account.
     */
    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    /**
     * The options are ignored.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The account SignInActivity returned, now the signed-in one; a cancelled sign-in fails. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        signIn(email);
        return Tasks.forResult(account);
    }

    /** The stand-in's own entry: what the sign-in screen would leave behind (null signs out). */
    public static void signIn(String email) {
        account = email == null ? null : new GoogleSignInAccount(email);
    }
}
