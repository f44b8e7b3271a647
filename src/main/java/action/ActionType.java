/*
 * Gives each client action a fixed integer code and builds a private lookup from code back to
 * constant, filled once when the enum class initializes. The codes do not follow declaration order
 * everywhere, and some numbers have no constant.
 */
package action;

import java.util.HashMap;
import java.util.Map;

public enum ActionType {

    TYPE_ACTION_LOGIN(1),
    TYPE_ACTION_REGISTER(2),
    TYPE_ACTION_LOGIN_FB(3),
    TYPE_ACTION_LOGIN_GOOGLE(4),
    TYPE_ACTION_REGISTER_GUEST(5),
    TYPE_ACTION_GET_BALANCE(6),
    TYPE_ACTION_CHANGE_PASSWORD(7),
    TYPE_ACTION_GET_ACCOUNT_DETAIL(8),
    TYPE_ACTION_UPDATE_ACCOUNT(9),
    TYPE_ACTION_RESET_PASS_EMAIL(10),
    TYPE_ACTION_GET_MAIL_NOTIFICATION(11),
    TYPE_ACTION_DELETE_MAIL_NOTIFICATION(12),
    TYPE_ACTION_DELETE_1_MAIL_NOTIFICATION(13),
    TYPE_ACTION_READ_MAIL_NOTIFICATION(14),
    /**
     * Code 21 is declared ahead of 15, so ordinal() and code order differ; use getCode for the
     * numeric value.
     */
    TYPE_ACTION_INIT_PURCHASE(21),
    TYPE_ACTION_CONFIRM_PURCHASE(15),
    TYPE_ACTION_FORGOT_PASSWORD(16),
    TYPE_ACTION_FORGOT_PASSWORD_CONFIRM(17),
    TYPE_ACTION_UPDATE_PASSWORD(18),
    TYPE_ACTION_REQUEST_EMAIL(19),
    TYPE_ACTION_DELETE_ACCOUNT(20),
    TYPE_ACTION_AA_CONFIG(22),
    TYPE_ACTION_AA_STATUS(23),
    TYPE_ACTION_AA_HEARTBEAT(24),
    TYPE_ACTION_REFRESH_TOKEN(25),
    TYPE_ACTION_SEND_OTP(26),
    TYPE_ACTION_VERIFY_OTP(27),
    TYPE_ACTION_GUEST_UPGRADE(28),
    TYPE_ACTION_BIND_PROVIDER(29),
    /**
     * No constant has code 30, and 38 is skipped further down.
     */
    TYPE_ACTION_LOGIN_APPLE(31),
    TYPE_ACTION_GET_PRODUCTS(32),
    TYPE_ACTION_GET_PURCHASE_STATUS(33),
    TYPE_ACTION_LOGOUT(34),
    TYPE_ACTION_PURCHASE_GOOGLE(35),
    TYPE_ACTION_PURCHASE_HISTORY(36),
    TYPE_ACTION_AA_IDENTITY_VERIFICATION(37),
    TYPE_ACTION_CONFIRM_EMAIL(39),
    TYPE_ACTION_LIST_TICKETS(40),
    TYPE_ACTION_CREATE_TICKET(41),
    TYPE_ACTION_GET_TICKET_DETAIL(42),
    TYPE_ACTION_CONTACT_BIND_REQUEST(43),
    TYPE_ACTION_CONTACT_BIND_CONFIRM(44),
    TYPE_ACTION_ADS_EVENTS(45),
    TYPE_ACTION_ADS_REWARD_TICKET(46),
    TYPE_ACTION_ADS_REWARD_STATUS(47),
    TYPE_ACTION_CONTACT_CHANGE_REQUEST_OLD(48),
    TYPE_ACTION_CONTACT_CHANGE_VERIFY_OLD(49),
    TYPE_ACTION_CONTACT_CHANGE_REQUEST_NEW(50),
    TYPE_ACTION_CONTACT_CHANGE_CONFIRM_NEW(51),
    TYPE_ACTION_REQUEST_CHANGE_PASSWORD(52),
    TYPE_ACTION_REPLY_TICKET(53);
    private final int code;

    /**
     * Filled by the static block below rather than in the constructor, because an enum constructor
     * may not read a non-constant static field of its own enum.
     */
    private static final Map<Integer, ActionType> TYPE_MAP = new HashMap<>();
    ActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    static {
        // values() yields every constant in declaration order; every code here is distinct, so
        // each constant gets its own key, whereas a repeated code would overwrite the earlier
        // entry.
        for (ActionType actionType : ActionType.values()) {
            TYPE_MAP.put(actionType.code, actionType);
        }
    }
}
