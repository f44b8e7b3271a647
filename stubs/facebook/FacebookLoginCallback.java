/* Stand-in for the Facebook SDK's FacebookCallback: the outcome of a login. */
package facebook;

public interface FacebookLoginCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookLoginError error);
}
