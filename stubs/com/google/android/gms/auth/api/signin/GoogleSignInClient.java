/* Stand-in for Google Sign-In's GoogleSignInClient: gives the account-picker intent (an intent
 * no activity answers; a test plays the picker's reply, see GoogleSignIn.resultIntent) and signs
 * out at once. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }

    public Task<Void> signOut() {
        // Clears nothing and is already complete, unlike Play services, which signs out
        // asynchronously.
        return Task.forResult(null);
    }
}
