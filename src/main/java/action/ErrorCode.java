/*
 * Maps result outcomes to fixed integer codes and fills a private code-to-constant map once in the
 * static initializer.
 */
package action;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {
    /**
     * Zero is success; the other codes fall in the 1000s and in 10001 to 10003, with gaps between.
     */
    SUCCESS(0),
    GAME_NOT_EXIST(1000),
    TOKEN_INVALID(1001),
    PLAYER_BANNED(1002),
    PLAYER_EXIST(1003),
    EMAIL_USED(1004),
    PLAYER_NOT_EXIST(1005),
    PASSWORD_WRONG(1006),
    AUTHENTICATION_FAILURE(1007),
    PLAYER_NOT_FOUND(1008),
    UN_AUTHORIZE(1009),
    EMAIL_INCORRECT(1010),
    CONFIRM_REQUEST_NOTFOUND(1011),
    REQUEST_EXPIRED(1012),
    REQUEST_USED(1013),
    PHONE_USED(1016),
    PASSWORD_EXIST(1019),
    PLAYER_NOT_IN_WHITE_LIST(1022),
    ACCOUNT_IS_DISABLED(1041),
    LOGIN_APPLE_IN_GAME_EXPIRE(1042),
    LOGIN_GOOGLE_IN_GAME_FAIL(1044),
    LOGIN_FACEBOOK_IN_GAME_FAIL(1046),
    LOGIN_APPLE_IN_GAME_FAIL(1048),
    PHONE_EXIST(1053),
    OTP_INVALID(1054),
    OTP_GENERATE_FAIL(1055),
    OTP_COOLDOWN(1056),
    FAILURE(10001),
    RETRY(10002),
    INVALID_ACCESS_TOKEN(10003);
    private final int code;

    /**
     * Filled in the static block for the same reason as ActionType's map; all codes are distinct,
     * so no entry is replaced.
     */
    private static final Map<Integer, ErrorCode> CODE_MAP = new HashMap<>();
    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    static {
        for (ErrorCode errorCode : ErrorCode.values()) {
            CODE_MAP.put(errorCode.code, errorCode);
        }
    }
}
