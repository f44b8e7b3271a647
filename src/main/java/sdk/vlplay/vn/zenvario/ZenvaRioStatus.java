/*
 * Immutable snapshot of an account's play-time state: minutes played today and in the session,
 * remaining budgets, restriction and curfew flags, and warn or kick directives with their detail
 * strings. It is built either by fromJson, which fills missing keys with defaults, or by the
 * package-level create. create leaves the four detail strings null. All fields are final and the
 * class has only getters, so a status is never changed once built.
 */
package sdk.vlplay.vn.zenvario;

import org.json.JSONObject;

public class ZenvaRioStatus {

    private final String accountId;
    private final String ageGroup;
    private final int totalPlayedMinutesToday;
    private final int currentSessionMinutes;
    private final int remainingMinutesToday;
    private final int remainingSessionMinutes;
    private final boolean restricted;
    private final boolean curfew;
    private final String nextCurfewStart;
    private final boolean shouldWarn;
    private final boolean shouldKick;
    private final String kickReason;
    private final String warningMessage;
    private final String cooldownUntil;

    /**
     * Private, so instances come only from create or fromJson.
     */
    private ZenvaRioStatus(
            String accountId,
            String ageGroup,
            int totalPlayedMinutesToday,
            int currentSessionMinutes,
            int remainingMinutesToday,
            int remainingSessionMinutes,
            boolean restricted,
            boolean curfew,
            String nextCurfewStart,
            boolean shouldWarn,
            boolean shouldKick,
            String kickReason,
            String warningMessage,
            String cooldownUntil
    ) {
        this.accountId = accountId;
        this.ageGroup = ageGroup;
        this.totalPlayedMinutesToday = totalPlayedMinutesToday;
        this.currentSessionMinutes = currentSessionMinutes;
        this.remainingMinutesToday = remainingMinutesToday;
        this.remainingSessionMinutes = remainingSessionMinutes;
        this.restricted = restricted;
        this.curfew = curfew;
        this.nextCurfewStart = nextCurfewStart;
        this.shouldWarn = shouldWarn;
        this.shouldKick = shouldKick;
        this.kickReason = kickReason;
        this.warningMessage = warningMessage;
        this.cooldownUntil = cooldownUntil;
    }

    /**
     * nextCurfewStart, kickReason, warningMessage and cooldownUntil are always null here.
     * fromJson, by contrast, gives warningMessage an empty string when the key is absent.
     */
    static ZenvaRioStatus create(
            String accountId,
            String ageGroup,
            int totalPlayedMinutesToday,
            int currentSessionMinutes,
            int remainingMinutesToday,
            int remainingSessionMinutes,
            boolean restricted,
            boolean curfew,
            boolean shouldWarn,
            boolean shouldKick
    ) {
        return new ZenvaRioStatus(
                accountId,
                ageGroup,
                totalPlayedMinutesToday,
                currentSessionMinutes,
                remainingMinutesToday,
                remainingSessionMinutes,
                restricted,
                curfew,
                null,
                shouldWarn,
                shouldKick,
                null,
                null,
                null
        );
    }

    public static ZenvaRioStatus fromJson(JSONObject json) {
        // A null object yields null rather than an empty status, so callers must check the result.
        if (json == null) return null;
        String accountId = json.optString("accountId", "");
        // A missing ageGroup defaults to "adult", and a missing accountId becomes "".
        String ageGroup = json.optString("ageGroup", "adult");
        // Reads the JSON key "totalPlayedTodayMinutes", whose word order differs from the field
        // and getter names.
        int totalPlayed = json.optInt("totalPlayedTodayMinutes", 0);
        int currentSession = json.optInt("currentSessionMinutes", 0);
        // The two remaining-minute values default to -1, so an absent key can be told apart from a
        // real 0. optInt also returns -1 when the value cannot be read as a number.
        int remainingToday = json.optInt("remainingMinutesToday", -1);
        int remainingSession = json.optInt("remainingSessionMinutes", -1);
        // JSON uses isRestricted and isCurfewActive, which map onto restricted and curfew.
        boolean restricted = json.optBoolean("isRestricted", false);
        boolean curfew = json.optBoolean("isCurfewActive", false);
        // isNull is true for a missing key and for JSON null. Without it, optString on a JSON null
        // would return the text "null" instead of a Java null. The same check guards kickReason
        // and cooldownUntil.
        String nextCurfewStart = json.isNull("nextCurfewStart") ? null : json.optString("nextCurfewStart", null);
        boolean shouldWarn = json.optBoolean("shouldWarn", false);
        boolean shouldKick = json.optBoolean("shouldKick", false);
        String kickReason = json.isNull("kickReason") ? null : json.optString("kickReason", null);
        // An absent key gives "" rather than null, unlike the three guarded strings.
        String warningMessage = json.optString("warningMessage", "");
        String cooldownUntil = json.isNull("cooldownUntil") ? null : json.optString("cooldownUntil", null);

        return new ZenvaRioStatus(
                accountId,
                ageGroup,
                totalPlayed,
                currentSession,
                remainingToday,
                remainingSession,
                restricted,
                curfew,
                nextCurfewStart,
                shouldWarn,
                shouldKick,
                kickReason,
                warningMessage,
                cooldownUntil
        );
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAgeGroup() {
        return ageGroup;
    }

    public int getTotalPlayedMinutesToday() {
        return totalPlayedMinutesToday;
    }

    public int getCurrentSessionMinutes() {
        return currentSessionMinutes;
    }

    public int getRemainingMinutesToday() {
        // Returns -1 when fromJson did not find the key.
        return remainingMinutesToday;
    }

    public int getRemainingSessionMinutes() {
        // Returns -1 when fromJson did not find the key, as with the daily budget.
        return remainingSessionMinutes;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isCurfew() {
        return curfew;
    }

    public String getNextCurfewStart() {
        // Null when built by create, or when the JSON value was missing or null.
        return nextCurfewStart;
    }

    public boolean shouldWarn() {
        return shouldWarn;
    }

    public boolean shouldKick() {
        return shouldKick;
    }

    public String getKickReason() {
        return kickReason;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public String getCooldownUntil() {
        return cooldownUntil;
    }
}
