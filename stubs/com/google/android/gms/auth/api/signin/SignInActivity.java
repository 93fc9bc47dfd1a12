/*
 * Stand-in for Google Play services' sign-in screen (not rebuilt here): a plain screen that takes
 * an e-mail address and hands it back as the signed-in account, or cancels.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText email = new EditText(this);
        email.setHint("E-mail address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            // Only an address that matches Android's e-mail pattern is returned; anything else
            // stays on screen with an error.
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.setError("Enter an e-mail address");
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, address));
            finish();
        });
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        // Finishes with no result, which getSignedInAccountFromIntent turns into a failed task.
        cancel.setOnClickListener(v -> finish());
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(email);
        screen.addView(signIn);
        screen.addView(cancel);
        setContentView(screen);
    }
}
