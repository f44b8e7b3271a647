/*
 * Immutable error value passed to the ad listeners, built with the full constructor or with of(),
 * which leaves provider and network empty. The constructor replaces a null code with
 * CODE_SHOW_FAILED and any other null with an empty string. Because of that, no getter returns
 * null and toString can test each part with isEmpty.
 */
package sdk.vlplay.vn.ads.model;

/** Lỗi cung cấp bởi SDK hoặc provider network. */
public final class AdError {

    /**
     * Known codes as plain strings; the constructor accepts any string, so compare codes with
     * equals.
     */
    public static final String CODE_NETWORK_ERROR      = "NETWORK_ERROR";
    public static final String CODE_NO_FILL            = "NO_FILL";
    public static final String CODE_SHOW_FAILED        = "SHOW_FAILED";
    public static final String CODE_NOT_READY          = "NOT_READY";
    public static final String CODE_TIMEOUT            = "TIMEOUT";
    public static final String CODE_CONSENT_REQUIRED   = "CONSENT_REQUIRED";
    public static final String CODE_AGE_RESTRICTED     = "AGE_RESTRICTED";
    public static final String CODE_INVALID_PLACEMENT  = "INVALID_PLACEMENT";
    public static final String CODE_DISABLED           = "DISABLED";

    private final String code;
    private final String provider;
    private final String networkName;
    private final String message;

    public AdError(String code, String provider, String networkName, String message) {
        // A null code becomes CODE_SHOW_FAILED rather than an empty string.
        this.code        = code != null ? code : CODE_SHOW_FAILED;
        this.provider    = provider != null ? provider : "";
        this.networkName = networkName != null ? networkName : "";
        this.message     = message != null ? message : "";
    }

    /**
     * Shortcut for errors raised by the SDK itself, with no provider or network name.
     */
    public static AdError of(String code, String message) {
        return new AdError(code, "", "", message);
    }

    /** Mã lỗi; mặc định {@link #CODE_SHOW_FAILED}. */
    public String getCode() { return code; }
    /** Tên provider — empty nếu không có. */
    public String getProvider() { return provider; }
    /** Tên network — empty nếu không có. */
    public String getNetworkName() { return networkName; }
    /** Mô tả lỗi human-readable. */
    public String getMessage() { return message; }

    @Override
    public String toString() {
        // Empty parts are skipped: AdError.of("NO_FILL", "no ad") prints AdError{NO_FILL, no ad}.
        return "AdError{"
                + code
                + (provider.isEmpty() ? "" : ", provider=" + provider)
                + (networkName.isEmpty() ? "" : ", network=" + networkName)
                + (message.isEmpty() ? "" : ", " + message)
                + "}";
    }
}
