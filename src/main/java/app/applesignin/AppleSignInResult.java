/*
 * Immutable value holding the outcome of an Apple sign-in. On success it carries the token, code,
 * state and name; on failure it carries an error string. Each of the two factories fills one side
 * and leaves the other null.
 */
package app.applesignin;

import androidx.annotation.Nullable;

/**
 * Apple ID 登录结果
 */
public final class AppleSignInResult {
    @Nullable public final String identityToken;
    @Nullable public final String authorizationCode;
    @Nullable public final String state;
    @Nullable public final String fullName;
    @Nullable public final String error;

    public AppleSignInResult(
            @Nullable String identityToken,
            @Nullable String authorizationCode,
            @Nullable String state,
            @Nullable String fullName,
            @Nullable String error) {
        this.identityToken = identityToken;
        this.authorizationCode = authorizationCode;
        this.state = state;
        this.fullName = fullName;
        this.error = error;
    }

    public static AppleSignInResult success(
            String identityToken,
            @Nullable String authorizationCode,
            @Nullable String state,
            @Nullable String fullName) {
        return new AppleSignInResult(identityToken, authorizationCode, state, fullName, null);
    }

    public static AppleSignInResult failure(String error) {
        return new AppleSignInResult(null, null, null, null, error);
    }

    /**
     * Valid only when no error is set and the identity token is non-null and non-empty, so a
     * success built with an empty token still counts as invalid.
     */
    public boolean isValid() {
        return this.error == null && this.identityToken != null && !this.identityToken.isEmpty();
    }
}
