/*
 * Names the four help-center tabs and resolves a config label by scanning every constant.
 */
package account.ui;

import java.util.Locale;

/**
 * Tabs of the help-center dialog. Config labels are the lower-case names ("account", "support",
 * "identity", "payment").
 */
public enum PanelType {
    ACCOUNT,
    SUPPORT,
    IDENTITY,
    PAYMENT;

    /**
     * The tab whose lower-case name equals the label, or null for a null or unknown label.
     */
    public static PanelType fromLabel(String label) {
        if (label == null) {
            return null;
        }
        for (PanelType type : values()) {
            // The match is exact and case-sensitive against the name lowered with Locale.ROOT:
            // "payment" gives PAYMENT, and "Payment" gives null.
            if (type.name().toLowerCase(Locale.ROOT).equals(label)) {
                return type;
            }
        }
        return null;
    }
}
