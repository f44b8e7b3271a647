/* Stand-in for the Facebook SDK's CallbackManager: routes the login screen's activity result to
 * the callback registered for it. */
package facebook;

import android.app.Activity;
import android.content.Intent;

import facebooklogin.FacebookLoginManager;
import facebooklogin.FacebookLoginResult;

public class FacebookConfig {
    private FacebookLoginCallback callback;

    /** Creates a CallbackManager. */
    public static final class Factory {
        public static FacebookConfig create() {
            return new FacebookConfig();
        }
    }

    /** The app's shared CallbackManager. */
    public static final class Holder {
        private static FacebookConfig shared;

        public static synchronized FacebookConfig get() {
            if (shared == null) {
                shared = new FacebookConfig();
            }
            return shared;
        }
    }

    public void setCallback(FacebookLoginCallback callback) {
        this.callback = callback;
    }

    /**
     * Handles the login screen's reply: OK with a token signs in and reports success, OK without
     * one reports an error, anything else a cancel. Returns false for other request codes.
     */
    @SuppressWarnings("unchecked")
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FacebookLoginManager.LOGIN_REQUEST_CODE) {
            return false;
        }
        FacebookLoginCallback target = callback;
        // Claims the result even with no callback set; the Facebook CallbackManager returns false
        // when no callback is registered for the request code.
        if (target == null) {
            return true;
        }
        String token = data != null ? data.getStringExtra(FacebookLoginManager.EXTRA_ACCESS_TOKEN) : null;
        if (resultCode != Activity.RESULT_OK) {
            target.onCancel();
        } else if (token == null || token.isEmpty()) {
            target.onError(new FacebookLoginError("Facebook login returned no access token"));
        } else {
            FacebookAccessTokenHolder accessToken = new FacebookAccessTokenHolder(token);
            FacebookAccessTokenHolder.setCurrent(accessToken);
            target.onSuccess(new FacebookLoginResult(accessToken));
        }
        return true;
    }
}
