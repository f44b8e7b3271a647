/*
 * Receives the sign-in redirect as the intent data Uri, reads its query parameters and reports
 * exactly one success or failure result to AppleSignInManager. The activity then finishes, whether
 * it was launched fresh or reused through onNewIntent.
 */
package sdk.vlplay.vn.activity;

import app.applesignin.AppleSignInResult;
import app.applesignin.AppleSignInManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.sdk.SdkUtils;

public class AppleCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleCallback(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this redirect instead of the one that started the
        // activity.
        setIntent(intent);
        handleCallback(intent);
        finish();
    }

    private void handleCallback(Intent intent) {
        // A null intent returns without reporting any result at all.
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            AppleSignInManager.handleResult(AppleSignInResult.failure("no_callback_data"));
            return;
        }
        String error = data.getQueryParameter("error");
        // The error check comes first, so an error parameter wins even when an id_token is also
        // present.
        if (error != null && !error.isEmpty()) {
            SdkUtils.logDebug("AppleCallback error: " + error);
            AppleSignInManager.handleResult(AppleSignInResult.failure(error));
            return;
        }
        String idToken = data.getQueryParameter("id_token");
        String code = data.getQueryParameter("code");
        String state = data.getQueryParameter("state");
        String user = data.getQueryParameter("user");

        // Success needs a non-empty id_token; code, state and user are passed on as they are and
        // may be null.
        if (idToken != null && !idToken.isEmpty()) {
            AppleSignInManager.handleResult(AppleSignInResult.success(idToken, code, state, user));
            return;
        }
        AppleSignInManager.handleResult(AppleSignInResult.failure("missing_id_token"));
    }
}
