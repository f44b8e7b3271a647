/*
 * Static pattern and length checks for the form fields. Each method returns false on null before
 * touching the value, so callers need no null check of their own. Email, phone, full name and ID
 * card are trimmed before matching, while username and password are checked as given, so a leading
 * space fails a username but counts toward a password's length.
 */
package validation;

import java.util.regex.Pattern;

/** Field rules of the sign-in, sign-up, account and identity forms. */
public final class InputValidator {

    private static final Pattern USERNAME = Pattern.compile("^[a-z0-9]{8,12}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern PHONE = Pattern.compile("^[0-9]{10}$");
    private static final Pattern FULL_NAME = Pattern.compile("^[\\p{L} ]+$");
    private static final Pattern ID_CARD = Pattern.compile("^([0-9]{9}|[0-9]{12})$");

    private InputValidator() {
    }

    /** 8 to 12 lower-case letters or digits. */
    public static boolean isValidUsername(String value) {
        // Not trimmed: "player0101" (10 characters) passes, while "Bad Name!" fails on its upper
        // case, space and punctuation.
        return value != null && USERNAME.matcher(value).matches();
    }

    /** 8 to 255 characters. */
    public static boolean isValidPassword(String value) {
        return value != null && value.length() >= 8 && value.length() <= 255;
    }

    public static boolean isValidEmail(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    /** 10 digits. */
    public static boolean isValidPhone(String value) {
        return value != null && PHONE.matcher(value.trim()).matches();
    }

    public static boolean isValidOtp(String value) {
        // Any non-blank text passes; digits and length are not checked here.
        return value != null && !value.trim().isEmpty();
    }

    /** Letters (any script) and spaces. */
    public static boolean isValidFullName(String value) {
        return value != null && !value.trim().isEmpty() && FULL_NAME.matcher(value.trim()).matches();
    }

    /** 9 or 12 digits. */
    public static boolean isValidIdCard(String value) {
        return value != null && ID_CARD.matcher(value.trim()).matches();
    }
}
