/* Stand-in for the Facebook SDK's LoginManager: opens the login screen (an intent no activity
 * answers; a test plays its reply with resultIntent) and hands the reply to the CallbackManager
 * given to logIn. */
package facebooklogin;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import facebook.FacebookAccessTokenHolder;
import facebook.FacebookConfig;
import facebook.FacebookLoginCallback;
import facebook.FacebookSetup;

import java.util.ArrayList;
import java.util.Collection;

public class FacebookLoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "facebookAccessToken";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_APP_ID = "appId";

    private static FacebookLoginManager instance;
    private static int launchCount;

    public static synchronized FacebookLoginManager getInstance() {
        if (instance == null) {
            instance = new FacebookLoginManager();
        }
        return instance;
    }

    public void logOut() {
        // Clears only the current token; the Facebook SDK's logOut also clears the current
        // profile.
        FacebookAccessTokenHolder.setCurrent(null);
    }

    public void registerCallback(FacebookConfig callbackManager, FacebookLoginCallback callback) {
        callbackManager.setCallback(callback);
    }

    public void logIn(FragmentActivity activity, FacebookConfig callbackManager, Collection<String> permissions) {
        logIn((ActivityResultRegistryOwner) activity, callbackManager, permissions);
    }

    /** Opens the login screen through the owner's result registry; its reply goes to callbackManager. */
    public void logIn(ActivityResultRegistryOwner owner, final FacebookConfig callbackManager, Collection<String> permissions) {
        final ActivityResultLauncher[] holder = new ActivityResultLauncher[1];
        holder[0] = owner.getActivityResultRegistry().register(
                "facebook_login_" + nextLaunch(),
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        holder[0].unregister();
                        callbackManager.onActivityResult(LOGIN_REQUEST_CODE, result.getResultCode(), result.getData());
                    }
                });
        holder[0].launch(new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_APP_ID, FacebookSetup.getAppId())
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions)));
    }

    /** The login screen's reply for a login that produced the given access token. */
    public static Intent resultIntent(String accessToken) {
        return new Intent().putExtra(EXTRA_ACCESS_TOKEN, accessToken);
    }

    private static synchronized int nextLaunch() {
        return ++launchCount;
    }
}
