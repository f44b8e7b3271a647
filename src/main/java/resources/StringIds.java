package resources;

import com.cocos.game.R;

/** Strings of the app. */
public final class StringIds {
    public static final int invalidEmail = R.string.invalidEmail;
    public static final int missingFields = R.string.missingFields;
    public static final int passwordMismatch = R.string.passwordMismatch;
    public static final int passwordTooShort = R.string.passwordTooShort;
    public static final int signupOtpSubtitle = R.string.signupOtpSubtitle;

    private StringIds() {
    }
}
