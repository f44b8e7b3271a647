package app.sdk;

/* Cấu hình SDK */
public abstract class SdkConfig {

    /* ── Thông tin App ── */

    public static String roleName = "";

    public static String CLIENT_ID_KEY    = "sdk_client_id";
    public static String CLIENT_SECRET_KEY_NAME  = "sdk_client_secret_key";
    public static String API_KEY_NAME     = "sdk_api_key";
    /** Raw-config key of the backend's base URL. */
    public static String SERVER_URL_KEY   = "sdk_server_url";


    public static String HOTLINE_NUMBER = "0900000000";

    /**
     * Empty until assigned at runtime. No default fanpage is set here.
     */
    public static String FANPAGE_URL = "";

    public static String SUPPORT_EMAIL = "";

    /** Cờ tính năng: xác minh danh tính và ZenvaRio */
    public static boolean identityVerification = false;
    public static boolean zenvaRioEnabled = false;

    /** Đăng nhập mạng xã hội và client id */
    public static String facebookAppId = "";
    public static String facebookClientToken  = "";
    public static String googleClientId = "";
    public static String appleServicesId  = "";
    public static String appleRedirectUri    = "";
    public static String clientId  = "";

    /** Thông tin client / thiết bị */
    public static String clientSecret = "";
    public static String appsFlyerDevKey    = "";
    public static String clientIp    = "";
    public static String manufacturer         = "";
    public static String deviceModel    = "";

    public static String osVersion  = "";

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

    public static String deviceInfo = "";

    /* ── Phiên bản SDK ── */
    public static String SDK_VERSION = "1.7.0";

    public static String packageName = "";

    /* ── Phiên bản game ── */
    public static String GAME_VERSION = "1.0";

    public static String serverId = "1";

    /* ── Nhân vật hiện tại ── */
    public static String roleId = "";
}
