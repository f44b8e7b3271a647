package testsupport;

import android.net.Uri;

import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import backend.BackendServer;

import org.robolectric.RuntimeEnvironment;

/** The backend stand-in where the shipped sdkconfig points the start of the game. */
public final class Backend {

    private Backend() {
    }

    public static BackendServer startAtConfiguredUrl() {
        String url = SdkUtils.readConfigValue(RuntimeEnvironment.getApplication(), SdkConfig.SERVER_URL_KEY);
        return BackendServer.start(Uri.parse(url).getPort());
    }
}
