/*
 * Stand-in for Google Play services' sign-in (not rebuilt here): the options of a sign-in request.
 * The stand-in's sign-in screen asks for the e-mail address whatever is requested.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Always the shared DEFAULT_SIGN_IN, so every options object built here is the same.
         */
        public GoogleSignInOptions build() {
            return DEFAULT_SIGN_IN;
        }
    }
}
