/*
 * JUnit rule that starts a BackendServer before each test and stops it afterwards. The server runs
 * either on the port of the sdkconfig's server URL, or on a free port with ApiConnection pointed
 * at it. In free-port mode, a test that starts the game after the rule has run must call
 * pointSdkHere again.
 */
package testsupport;

import android.net.Uri;

import app.network.ApiConnection;
import app.sdk.SdkConfig;
import app.sdk.SdkUtils;
import backend.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** The backend stand-in for one test: where the shipped sdkconfig points the start, or on a free port. */
public final class Backend extends ExternalResource {

    private final boolean configuredUrl;
    private BackendServer server;

    private Backend(boolean configuredUrl) {
        this.configuredUrl = configuredUrl;
    }

    /** At the sdkconfig's server URL, which the start of the game hands to ApiConnection. */
    public static Backend atConfiguredUrl() {
        return new Backend(true);
    }

    /** On a free port, with ApiConnection pointed at it (again after a start, which points it at the sdkconfig's). */
    public static Backend onFreePort() {
        return new Backend(false);
    }

    public static BackendServer startAtConfiguredUrl() {
        String url = SdkUtils.readConfigValue(RuntimeEnvironment.getApplication(), SdkConfig.SERVER_URL_KEY);
        // Only the port is taken from the configured URL; the server is started on it locally.
        return BackendServer.start(Uri.parse(url).getPort());
    }

    public BackendServer server() {
        return server;
    }

    /**
     * Sets both the URL and the API key from the running server, so it is only usable once the
     * rule has started it.
     */
    public void pointSdkHere() {
        ApiConnection.setServerUrl(server.getBaseUrl());
        ApiConnection.setApiKey(server.getApiKey());
    }

    @Override
    protected void before() {
        server = configuredUrl ? startAtConfiguredUrl() : BackendServer.start(0);
        // In configured-URL mode the SDK is left alone, since the game's start points it at that
        // URL itself.
        if (!configuredUrl) pointSdkHere();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
