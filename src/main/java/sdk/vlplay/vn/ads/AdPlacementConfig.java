/*
 * Holds one ad placement's settings, read from a JSONObject by fromJson and written back by
 * toJson. fromJson returns null for a null object or for a missing or empty id or format. It fills
 * every other field with an empty string, false or 0 when absent. toJson leaves out empty strings,
 * non-positive numbers and a false ssv, but always writes preload. As a result, fromJson(toJson())
 * restores the same values, except that negative numbers come back as 0.
 */
package sdk.vlplay.vn.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cấu hình một placement quảng cáo.
 */
public final class AdPlacementConfig {

    /**
     * Required: fromJson rejects an empty value, so every instance has a non-empty id.
     */
    private final String  id;
    /**
     * Required in the same way as id.
     */
    private final String  format;
    /**
     * Optional string fields hold "" rather than null when the key is absent.
     */
    private final String  unitId;
    private final boolean preload;
    private final String  rewardCurrency;
    private final double  rewardAmount;
    private final boolean ssv;
    /**
     * toJson writes this and cooldownSec only when they are positive.
     */
    private final int     capPerHour;
    private final int     cooldownSec;
    private final String  size;
    private final String  position;

    /**
     * Private, and fromJson is its only caller, so id and format are always non-empty.
     */
    private AdPlacementConfig(String id, String format, String unitId, boolean preload,
                              String rewardCurrency, double rewardAmount, boolean ssv,
                              int capPerHour, int cooldownSec, String size, String position) {
        this.id             = id;
        this.format         = format;
        this.unitId         = unitId;
        this.preload        = preload;
        this.rewardCurrency = rewardCurrency;
        this.rewardAmount   = rewardAmount;
        this.ssv            = ssv;
        this.capPerHour     = capPerHour;
        this.cooldownSec    = cooldownSec;
        this.size           = size;
        this.position       = position;
    }

    public static AdPlacementConfig fromJson(JSONObject json) {
        if (json == null) return null;
        String id = json.optString("id", "");
        String fmt = json.optString("format", "");
        // Example: {"id":"main","format":""} returns null.
        if (id.isEmpty() || fmt.isEmpty()) return null;
        return new AdPlacementConfig(
                id, fmt,
                json.optString("unitId", ""),
                json.optBoolean("preload", false),
                json.optString("rewardCurrency", ""),
                json.optDouble("rewardAmount", 0),
                json.optBoolean("ssv", false),
                json.optInt("capPerHour", 0),
                json.optInt("cooldownSec", 0),
                json.optString("size", ""),
                json.optString("position", ""));
    }

    /** Chuyển về {@link JSONObject}; các trường rỗng hoặc bằng 0 được bỏ qua. */
    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("format", format);
        if (!unitId.isEmpty()) o.put("unitId", unitId);
        // Written even when false, unlike the other optional fields.
        o.put("preload", preload);
        if (!rewardCurrency.isEmpty()) o.put("rewardCurrency", rewardCurrency);
        // Only positive amounts are written; 0 and negative values are dropped.
        if (rewardAmount > 0) o.put("rewardAmount", rewardAmount);
        if (ssv) o.put("ssv", true);
        if (capPerHour > 0) o.put("capPerHour", capPerHour);
        if (cooldownSec > 0) o.put("cooldownSec", cooldownSec);
        if (!size.isEmpty()) o.put("size", size);
        if (!position.isEmpty()) o.put("position", position);
        return o;
    }

    /** Tên placement. */
    public String getId() { return id; }
    /** Format của placement. */
    public String getFormat() { return format; }
    /** Có cần preload hay không. */
    public boolean isPreload() { return preload; }
    /** Số lần tối đa mỗi giờ — 0 nếu không có. */
    public int getCapPerHour() { return capPerHour; }
    /** Cooldown giữa 2 lần hiển thị (giây) — 0 nếu không có. */
    public int getCooldownSec() { return cooldownSec; }
    /** Loại phần thưởng của rewarded. */
    public String getRewardCurrency() { return rewardCurrency; }
    /** Số lượng phần thưởng của rewarded. */
    public double getRewardAmount() { return rewardAmount; }
    /** Có dùng SSV không. */
    public boolean isSsv() { return ssv; }
}
