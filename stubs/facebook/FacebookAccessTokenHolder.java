/* Stand-in for the Facebook SDK's AccessToken: a login's token, and the current one of the app. */
package facebook;

public final class FacebookAccessTokenHolder {
    private static FacebookAccessTokenHolder currentToken;

    private final String token;

    public FacebookAccessTokenHolder(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** The token of the signed-in Facebook user, or null. */
    public static synchronized FacebookAccessTokenHolder getCurrent() {
        return currentToken;
    }

    /** Same as {@link #getCurrent()}. */
    public static FacebookAccessTokenHolder current() {
        return getCurrent();
    }

    public static synchronized void setCurrent(FacebookAccessTokenHolder token) {
        // Memory only; the Facebook SDK also caches and broadcasts the new token.
        currentToken = token;
    }
}
