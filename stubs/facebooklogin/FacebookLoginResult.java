/* Stand-in for the Facebook SDK's LoginResult: the token of a successful login. */
package facebooklogin;

import facebook.FacebookAccessTokenHolder;

public class FacebookLoginResult {
    private final FacebookAccessTokenHolder accessToken;

    public FacebookLoginResult(FacebookAccessTokenHolder accessToken) {
        this.accessToken = accessToken;
    }

    public FacebookAccessTokenHolder getAccessToken() {
        return accessToken;
    }
}
