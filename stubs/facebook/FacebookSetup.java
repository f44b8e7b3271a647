/* Stand-in for the Facebook SDK's settings (FacebookSdk.setApplicationId / setClientToken): keeps
 * the app id, which the login screen's intent carries, and the client token. */
package facebook;

public final class FacebookSetup {
    private static String appId;
    private static String clientToken;

    public static synchronized void setAppId(String id) {
        appId = id;
    }

    public static synchronized void setClientToken(String token) {
        clientToken = token;
    }

    public static synchronized String getAppId() {
        return appId;
    }
}
