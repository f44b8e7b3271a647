/* Stand-in for Google Sign-In's GoogleSignIn: reads the account picker's reply, which carries the
 * id token in an extra (built by resultIntent); a reply without one is a cancelled sign-in. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";
    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Reads only this stub's own extra, not the sign-in result that Play services puts in the
        // reply.
        String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
        if (idToken == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        return Task.forResult(new GoogleSignInAccount(idToken));
    }

    /** The account picker's reply for a signed-in account with the given id token. */
    public static Intent resultIntent(String idToken) {
        return new Intent().putExtra(EXTRA_ID_TOKEN, idToken);
    }
}
