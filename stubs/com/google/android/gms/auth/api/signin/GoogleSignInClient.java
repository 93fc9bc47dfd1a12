/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): its sign-in intent opens the
 * stand-in's own SignInActivity; sign-out forgets the account.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInActivity.class);
    }

    /**
     * Clears the account at once and returns a task that is already complete.
     */
    public Task<Void> signOut() {
        GoogleSignIn.signIn(null);
        return Tasks.forResult(null);
    }
}
