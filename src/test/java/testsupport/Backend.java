package testsupport;

import android.net.Uri;

import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import backend.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** The backend stand-in where the shipped sdkconfig points the start of the game, for one test. */
public final class Backend extends ExternalResource {

    private BackendServer server;

    public static BackendServer startAtConfiguredUrl() {
        String url = SdkUtils.readConfigValue(RuntimeEnvironment.getApplication(), SdkConfig.SERVER_URL_KEY);
        return BackendServer.start(Uri.parse(url).getPort());
    }

    public BackendServer server() {
        return server;
    }

    @Override
    protected void before() {
        server = startAtConfiguredUrl();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
