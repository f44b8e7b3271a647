/*
 * Builds canned JSON bodies that mimic server replies, keyed by ActionType. getDemoResponse is the
 * single dispatcher: it checks isDemoMode, then maps each listed action to one of the private
 * builders below. Every body uses the envelope statusCode 0 plus msg, and adds a data object where
 * the action returns one. Login, refresh and purchase builders stamp System.currentTimeMillis into
 * ids, tokens and codes, so two calls usually differ, while the other bodies are fixed text. The
 * age-control config and account-status builders are public and can be called without going
 * through the dispatcher.
 */
package app.demo;

import action.ActionType;

import app.sdk.SdkUtils;

/**
 * Fake API responses for Demo Mode, as hardcoded JSON strings.
 */
public abstract class DemoResponses {

    /** Demo mode is always disabled. */
    public static boolean isDemoMode() {
        // Because this returns false, getDemoResponse returns null for every action type and its
        // switch is not reached.
        return false;
    }

    /** Demo mode cannot be enabled; only logs a debug message. */
    public static void logDemoModeRestriction(boolean disableDemoMode) {
        // Each call writes the same line through SdkUtils.logDebug, which prints only while
        // SdkUtils.debugEnabled is true.
        SdkUtils.logDebug("DemoMode: cannot enable in release builds");
    }

    /**
     * Returns a fake JSON response for the given action type,
     * or null when demo mode is off.
     */
    public static String getDemoResponse(ActionType type) {
        // The gate comes before the switch, so no builder runs and no timestamp is taken when demo
        // mode is off; a null return means no canned reply was made.
        if (!isDemoMode()) return null;

        // Cases that share a body fall through to one return, and an action not listed here
        // reaches default and still gets a success envelope.
        switch (type) {
            case TYPE_ACTION_LOGIN:
            case TYPE_ACTION_LOGIN_GOOGLE:
            case TYPE_ACTION_LOGIN_FB:
                // The three login actions share player id 100001, while register, guest upgrade
                // and the Apple login get 100002, 100003 and 100004, so each path yields a
                // distinct id.
                return buildUserLogin("demo_user", 100001);

            case TYPE_ACTION_REGISTER_GUEST:
                // Guest registration is the only login action whose player id comes from the clock
                // rather than a constant.
                return buildGuestLogin();

            case TYPE_ACTION_REGISTER:
                return buildUserLogin("demo_new_user", 100002);

            case TYPE_ACTION_GET_ACCOUNT_DETAIL:
                return getPlayerProfile();

            case TYPE_ACTION_UPDATE_ACCOUNT:
                return buildMessage("Cập nhật thông tin thành công");

            case TYPE_ACTION_CHANGE_PASSWORD:
                return buildMessage("Đổi mật khẩu thành công");

            case TYPE_ACTION_INIT_PURCHASE:
                return buildPurchaseInit();

            case TYPE_ACTION_CONFIRM_PURCHASE:
                return buildMessage("Nạp thành công (Demo Mode)");

            case TYPE_ACTION_GET_MAIL_NOTIFICATION:
                return getMailList();

            case TYPE_ACTION_DELETE_MAIL_NOTIFICATION:
            case TYPE_ACTION_DELETE_1_MAIL_NOTIFICATION:
                return buildMessage("Success");

            // Reading a mail and deleting one or all mails answer with the same plain Success
            // envelope and no data key, as does the default branch.
            case TYPE_ACTION_READ_MAIL_NOTIFICATION:
                return buildMessage("Success");

            case TYPE_ACTION_FORGOT_PASSWORD:
            case TYPE_ACTION_FORGOT_PASSWORD_CONFIRM:
                return buildMessage("Mã xác nhận đã được gửi (Demo Mode)");

            case TYPE_ACTION_UPDATE_PASSWORD:
                return buildMessage("Cập nhật mật khẩu thành công");

            case TYPE_ACTION_REQUEST_EMAIL:
                return buildMessage("Email xác nhận đã được gửi (Demo Mode)");

            case TYPE_ACTION_DELETE_ACCOUNT:
                return buildMessage("Tài khoản đã được xóa (Demo Mode)");

            case TYPE_ACTION_GET_BALANCE:
                return getBalance();

            case TYPE_ACTION_GET_PRODUCTS:
                return getProducts();

            case TYPE_ACTION_GET_PURCHASE_STATUS:
                return getPurchaseStatus();

            case TYPE_ACTION_LOGOUT:
                return buildMessage("Đăng xuất thành công (Demo Mode)");

            case TYPE_ACTION_LOGIN_APPLE:
                return buildUserLogin("demo_apple_user", 100004);

            case TYPE_ACTION_GUEST_UPGRADE:
                return buildUserLogin("demo_upgraded_user", 100003);

            case TYPE_ACTION_BIND_PROVIDER:
                return buildMessage("Liên kết thành công (Demo Mode)");

            // Refresh returns only a new token pair in data, without the player and gameInfo
            // objects that the login bodies carry.
            case TYPE_ACTION_REFRESH_TOKEN:
                return buildRefreshToken();

            // Both age-control bodies are also public methods, so the same text is reachable here
            // and by direct call.
            case TYPE_ACTION_AA_CONFIG:
                return getAgeControlConfig();

            case TYPE_ACTION_AA_STATUS:
                return getAccountStatus();

            case TYPE_ACTION_AA_HEARTBEAT:
                return buildMessage("Heartbeat recorded (Demo Mode)");

            case TYPE_ACTION_AA_IDENTITY_VERIFICATION:
                return buildMessage("Xác minh danh tính thành công (Demo Mode)");

            case TYPE_ACTION_SEND_OTP:
                return getOtpResponse();

            case TYPE_ACTION_VERIFY_OTP:
                return getVerifyOtpResponse();

            default:
                // Fallback — other action types
                return buildMessage("Success");
        }
    }

    /** Build a guest login JSON response */
    private static String buildGuestLogin() {
        // One timestamp feeds the id, the name and both tokens, so they all agree within a single
        // response.
        long timestamp = System.currentTimeMillis();
        // timestamp % 100000 lies in 0 to 99999 for a positive clock value, keeping guestId in
        // 200000 to 299999; e.g. 1700000123456 gives 23456 and guestId 223456.
        long guestId = 200000 + (timestamp % 100000);
        // Taking guestId % 100000 removes the 200000 offset again, so the example gives
        // guest_23456, and the password below becomes guest_23456pass.
        String guestName = "guest_" + (guestId % 100000);
        // Blank profile fields and isUpdatePassword false set the guest body apart from
        // buildUserLogin, which fills every profile field and sets that flag true.
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"player\":{" +
                "\"id\":" + guestId + "," +
                "\"username\":\"" + guestName + "\"," +
                "\"password\":\"" + guestName + "pass\"," +
                "\"isUpdatePassword\":false," +
                "\"fullName\":\"\"," +
                "\"identityCard\":\"\"," +
                "\"phone\":\"\"," +
                "\"email\":\"\"," +
                "\"dob\":\"\"," +
                "\"gender\":\"\"," +
                "\"placeOfGrant\":\"\"," +
                "\"issueDate\":\"\"" +
                "}," +
                "\"gameInfo\":{" +
                "\"gameState\":true," +
                "\"status\":1" +
                "}," +
                "\"tokens\":{" +
                "\"accessToken\":\"demo_guest_token_" + timestamp + "\"," +
                "\"refreshToken\":\"demo_guest_refresh_" + timestamp + "\"" +
                "}," +
                "\"notification\":null" +
                "}}";
    }

    // =================== Response Builders ===================

    private static String buildUserLogin(String name, long id) {
        // name is inserted without escaping, so it must hold no double quote or backslash for the
        // body to stay valid JSON; the two token lines each call System.currentTimeMillis, so
        // their suffixes can differ by a millisecond.
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"player\":{" +
                "\"id\":" + id + "," +
                "\"username\":\"" + name + "\"," +
                "\"password\":\"demo123\"," +
                "\"isUpdatePassword\":true," +
                "\"fullName\":\"Demo User\"," +
                "\"identityCard\":\"012345678901\"," +
                "\"phone\":\"0901234567\"," +
                "\"email\":\"demo@zentor.example\"," +
                "\"dob\":\"1990-01-01\"," +
                "\"gender\":\"male\"," +
                "\"placeOfGrant\":\"TP.HCM\"," +
                "\"issueDate\":\"2020-01-01\"" +
                "}," +
                "\"gameInfo\":{" +
                "\"gameState\":true," +
                "\"status\":1" +
                "}," +
                "\"tokens\":{" +
                "\"accessToken\":\"demo_access_token_" + System.currentTimeMillis() + "\"," +
                "\"refreshToken\":\"demo_refresh_token_" + System.currentTimeMillis() + "\"" +
                "}," +
                "\"notification\":null" +
                "}}";
    }

    private static String buildRefreshToken() {
        // Both tokens reuse this one timestamp, so the refreshed pair always carries the same
        // suffix.
        long timestamp = System.currentTimeMillis();
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"accessToken\":\"demo_access_refreshed_" + timestamp + "\"," +
                "\"refreshToken\":\"demo_refresh_refreshed_" + timestamp + "\"" +
                "}}";
    }

    /**
     * The expiry is a fixed string, not computed from the clock, so it is the same on every call.
     */
    private static String getOtpResponse() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"expiredAt\":\"2099-01-01T00:00:00Z\"" +
                "}}";
    }

    /**
     * The method takes no arguments, so verification reports verified true whatever code was
     * entered.
     */
    private static String getVerifyOtpResponse() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"verified\":true" +
                "}}";
    }

    private static String buildMessage(String message) {
        // message is inserted without escaping, so it must contain no double quote or backslash;
        // the body holds only statusCode and msg, with no data key.
        return "{\"statusCode\":0,\"msg\":\"" + message + "\"}";
    }

    /**
     * Unlike the login bodies, this profile has no id, password, gameInfo or tokens, only the
     * player's descriptive fields.
     */
    private static String getPlayerProfile() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"player\":{" +
                "\"username\":\"demo_user\"," +
                "\"email\":\"demo@zentor.example\"," +
                "\"fullName\":\"Demo User\"," +
                "\"identityCard\":\"012345678901\"," +
                "\"phone\":\"0901234567\"," +
                "\"dob\":\"1990-01-01\"," +
                "\"gender\":\"male\"," +
                "\"placeOfGrant\":\"TP.HCM\"," +
                "\"issueDate\":\"2020-01-01\"" +
                "}" +
                "}}";
    }

    /**
     * The purchaseCode is taken fresh from the clock, so it need not match the code
     * buildPurchaseInit returned earlier; the reward of 100 equals the smallest product's
     * rewardAmount in getProducts.
     */
    private static String getPurchaseStatus() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"purchaseCode\":\"DEMO_PC_" + System.currentTimeMillis() + "\"," +
                "\"status\":\"SUCCESS\"," +
                "\"rewardAmount\":100" +
                "}}";
    }

    /**
     * Only a clock-based purchaseCode is returned, with the same DEMO_PC_ prefix that
     * getPurchaseStatus uses.
     */
    private static String buildPurchaseInit() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"purchaseCode\":\"DEMO_PC_" + System.currentTimeMillis() + "\"" +
                "}}";
    }

    /**
     * The balance is a fixed 100000 and does not change after a demo purchase is confirmed.
     */
    private static String getBalance() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"balance\":100000" +
                "}}";
    }

    /**
     * The list is fixed at two entries, one unread, which matches count 2 and unread_count 1.
     */
    private static String getMailList() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"result\":[{" +
                "\"id\":\"demo_mail_001\"," +
                "\"title\":\"Chào mừng bạn đến với Zentor!\"," +
                "\"content\":\"<p>Cảm ơn bạn đã tham gia Zentor. Chúc bạn chơi game vui vẻ!</p>\"," +
                "\"isRead\":false," +
                "\"createdAt\":\"2026-04-07T00:00:00Z\"" +
                "},{" +
                "\"id\":\"demo_mail_002\"," +
                "\"title\":\"Demo Mode - Test Mail\"," +
                "\"content\":\"<p>Đây là mail test trong Demo Mode. AppsFlyer events đang được tracking.</p>\"," +
                "\"isRead\":true," +
                "\"createdAt\":\"2026-04-06T00:00:00Z\"" +
                "}]," +
                "\"count\":2," +
                "\"unread_count\":1" +
                "}}";
    }

    /**
     * Each rewardAmount equals the number in the product name, and the price per unit falls with
     * size: 22000 / 100 = 220, 99000 / 500 = 198, 199000 / 1000 = 199.
     */
    private static String getProducts() {
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{\"products\":[" +
                "{\"productId\":\"com.zentor.demo.pack_100\",\"name\":\"100 KC\",\"priceVnd\":22000,\"rewardAmount\":100}," +
                "{\"productId\":\"com.zentor.demo.pack_500\",\"name\":\"500 KC\",\"priceVnd\":99000,\"rewardAmount\":500}," +
                "{\"productId\":\"com.zentor.demo.pack_1000\",\"name\":\"1000 KC\",\"priceVnd\":199000,\"rewardAmount\":1000}" +
                "]}}";
    }

    // =================== AA ===================

    /**
     * AA Config — returns default age-control configuration.
     */
    public static String getAgeControlConfig() {
        // The age groups cover 0 to 15, 16 to 17 and 18 upward with no gap, with adult having a
        // null maxAge; the curfew runs from hour 22 to hour 6, so it spans midnight, and it
        // applies to the two younger groups only.
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"enabled\":true," +
                "\"ageLimits\":{" +
                "\"underageMaxMinutesPerDay\":60," +
                "\"underageMaxMinutesPerSession\":30," +
                "\"teenMaxMinutesPerDay\":180," +
                "\"teenMaxMinutesPerSession\":90," +
                "\"adultMaxMinutesPerDay\":-1" +
                "}," +
                "\"ageGroups\":[" +
                "{\"name\":\"underage\",\"minAge\":0,\"maxAge\":15}," +
                "{\"name\":\"teen\",\"minAge\":16,\"maxAge\":17}," +
                "{\"name\":\"adult\",\"minAge\":18,\"maxAge\":null}" +
                "]," +
                "\"curfew\":{" +
                "\"enabled\":true," +
                "\"startHour\":22," +
                "\"endHour\":6," +
                "\"appliesTo\":[\"underage\",\"teen\"]" +
                "}," +
                "\"warningIntervalMinutes\":1" +
                "}}";
    }

    /**
     * AA Status for an adult account, restricted and/or under curfew as given.
     */
    private static String buildAccountStatus(boolean restricted, boolean curfewActive) {
        // remainingMinutesToday drops from 150 to 0 when restricted, and shouldKick is the OR of
        // both flags; e.g. (false, true) gives 150 minutes left yet shouldKick true, while
        // ageGroup and the other time fields stay fixed.
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"accountId\":\"demo_account\"," +
                "\"ageGroup\":\"adult\"," +
                "\"totalPlayedTodayMinutes\":30," +
                "\"currentSessionMinutes\":30," +
                "\"remainingMinutesToday\":" + (restricted ? 0 : 150) + "," +
                "\"remainingSessionMinutes\":-1," +
                "\"isRestricted\":" + restricted + "," +
                "\"isCurfewActive\":" + curfewActive + "," +
                "\"shouldWarn\":false," +
                "\"shouldKick\":" + (restricted || curfewActive) +
                "}}";
    }

    /**
     * AA Status — returns unrestricted adult status.
     */
    public static String getAccountStatus() {
        // With both flags false, the body reports 150 minutes left and shouldKick false.
        return buildAccountStatus(false, false);
    }

    // =================== SDK Remote Config ===================

    /**
     * Fake remote config for Demo Mode.
     */
    public static String getSdkConfig(String clientId) {
        // clientId is ignored, so every client gets the same payload.
        return "{\"statusCode\":0,\"msg\":\"Success\",\"data\":{" +
                "\"appsflyerDevKey\":\"DEMO_MODE_KEY\"," +
                "\"appsflyerAppId\":\"\"," +
                "\"sdkMinVersion\":\"1.0.0\"," +
                "\"forceUpdate\":false," +
                "\"maintenanceMode\":false," +
                "\"maintenanceMessage\":\"\"," +
                "\"features\":{" +
                "\"identityVerification\":false," +
                "\"antiAddiction\":true," +
                "\"guestLogin\":true," +
                "\"appsFlyerTracking\":true," +
                "\"otpRequired\":true" +
                "}," +
                "\"paymentMethods\":[\"google_play\"]," +
                "\"socialLogin\":{" +
                "\"facebook\":{\"appId\":\"\",\"clientToken\":\"\"}," +
                "\"google\":{\"webClientId\":\"YOUR_GOOGLE_WEB_CLIENT_ID\",\"androidClientId\":\"\",\"iosClientId\":\"YOUR_GOOGLE_IOS_CLIENT_ID\"}," +
                "\"apple\":{\"bundleId\":\"\",\"servicesId\":\"\"}" +
                "}," +
                "\"support\":{" +
                "\"hotline\":\"1900-0000\"," +
                "\"fanpage\":\"https://fb.com/zentor\"," +
                "\"emailSupport\":\"bd@zentor.example\"" +
                "}" +
                "}}";
    }
}
