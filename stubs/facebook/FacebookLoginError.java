/* Stand-in for the Facebook SDK's FacebookException: why a login failed. */
package facebook;

public class FacebookLoginError extends RuntimeException {
    public FacebookLoginError(String message) {
        super(message);
    }
}
