package app.sdk;

/* Cấu hình SDK */
public abstract class SdkConfig {

    /* ── Thông tin App ── */

    public static String APP_KEY = "";

    public static String CLIENT_ID_KEY    = "sdk_client_id";
    public static String CLIENT_SECRET_KEY_NAME  = "sdk_client_secret_key";
    public static String API_KEY_NAME     = "sdk_api_key";
    /** Raw-config key of the backend's base URL. */
    public static String SERVER_URL_KEY   = "sdk_server_url";


    public static String HOTLINE_NUMBER = "0900000000";

    /**
     * Empty until assigned at runtime. No default server is set here.
     */
    public static String SERVER_URL = "";

    public static String SERVER_KEY = "";

    /** Trạng thái khởi tạo và bật SDK */
    public static boolean isInitialized = false;
    public static boolean isEnabled = false;

    /** Thông tin thiết bị / phiên */
    public static String userAgent = "";
    public static String deviceId  = "";
    public static String sessionId = "";
    public static String language  = "";
    public static String region    = "";
    public static String platform  = "";

    /** Thông tin SDK */
    public static String appVersionName = "";
    public static String buildNumber    = "";
    public static String environment    = "";
    public static String locale         = "";
    public static String packageName    = "";

    public static String installSource  = "";

    /** Khóa token */
    public static String ACCESS_TOKEN_KEY  = "access_token";
    /**
     * Both token keys name preference entries that SdkUtils.clearUserSession removes.
     */
    public static String REFRESH_TOKEN_KEY = "refresh_token";

    /* ── Khóa thông tin đăng nhập ── */
    public static String USERNAME_KEY       = "username";
    public static String PASSWORD_KEY       = "password";
    /**
     * The guest username and password keys are not among those removed by
     * SdkUtils.clearUserSession, so they outlive a session clear. The username, password, email
     * and account id keys are removed by it.
     */
    public static String USERNAME_GUEST_KEY = "usernameGuest";
    public static String PASSWORD_GUEST_KEY = "passwordGuest";
    public static String EMAIL_KEY          = "email";
    public static String ACCOUNT_ID_KEY     = "accountId";

    public static String pendingToken = "";

    /* ── Phiên bản SDK ── */
    public static String SDK_VERSION = "1.7.0";

    public static String pendingState = "";

    /* ── Phiên bản API ── */
    public static String API_VERSION = "1.0";

    public static String CONFIG_VERSION = "1";

    /* ── Trạng thái lỗi cuối cùng ── */
    public static String lastError = "";
}
