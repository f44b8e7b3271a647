/*
 * Parses, holds and re-serializes an age-based playtime and curfew configuration. fromJson reads
 * optional top-level, ageLimits, ageGroups and curfew sections into a ZenvaRioConfigBuilder. The
 * builder's field defaults match the fallbacks passed to optInt, so a missing section and a
 * section with missing keys give the same values. build hands the builder to the private
 * constructor, which copies its lists into unmodifiable ones, so each instance is immutable.
 * toJson writes every section back in the same shape, so for a config parsed by fromJson,
 * fromJsonString(config.toJson()) reproduces the values.
 */
package app.zenvario;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sdk.SdkUtils;

/**
 * 未成年人保护配置类
 * 包含防沉迷控制的各种配置参数
 */
public class ZenvaRioConfig {

    /**
     * Both lists are unmodifiable copies made at construction, so later changes to the builder's
     * lists do not reach an existing config.
     */
    @NonNull
    private final List<AgeGroup> ageGroups;
    @NonNull
    private final List<String> appliesTo;
    private final boolean curfewEnabled;
    private final boolean enabled;
    private final int adultMaxMinutesPerDay;
    private final int curfewEndHour;
    private final int curfewStartHour;
    private final int teenMaxMinutesPerDay;
    private final int teenMaxMinutesPerSession;
    private final int underageMaxMinutesPerDay;
    private final int underageMaxMinutesPerSession;
    private final int warningIntervalMinutes;

    /**
     * 从JSON对象解析配置
     * @param json 配置JSON对象
     * @return ZenvaRioConfig实例，json为null时返回null
     */
    @Nullable
    public static ZenvaRioConfig fromJson(@Nullable JSONObject json) {
        // A null object yields null rather than a default config; an empty object {} yields a
        // config with every builder default and enabled false.
        if (json == null) {
            return null;
        }

        ZenvaRioConfigBuilder builder = new ZenvaRioConfigBuilder();

        // 解析基本配置
        builder.setEnabled(json.optBoolean("enabled", false))
               .setWarningIntervalMinutes(json.optInt("warningIntervalMinutes", 30));

        // 解析年龄限制配置
        JSONObject ageLimits = json.optJSONObject("ageLimits");
        // When ageLimits is absent, all five limits keep the builder defaults. optInt also falls
        // back when a key holds a non-numeric value, while a numeric string such as "45" is
        // coerced to 45.
        if (ageLimits != null) {
            builder.setUnderageMaxMinutesPerDay(ageLimits.optInt("underageMaxMinutesPerDay", 60))
                   .setUnderageMaxMinutesPerSession(ageLimits.optInt("underageMaxMinutesPerSession", 30))
                   .setTeenMaxMinutesPerDay(ageLimits.optInt("teenMaxMinutesPerDay", 180))
                   .setTeenMaxMinutesPerSession(ageLimits.optInt("teenMaxMinutesPerSession", 90))
                   .setAdultMaxMinutesPerDay(ageLimits.optInt("adultMaxMinutesPerDay", -1));
        }

        // 解析年龄组配置
        JSONArray ageGroupsArray = json.optJSONArray("ageGroups");
        // Without an ageGroups array the builder keeps its empty list; with one, the parsed list
        // replaces it wholesale.
        if (ageGroupsArray != null) {
            List<AgeGroup> ageGroups = new ArrayList<>();
            for (int i = 0; i < ageGroupsArray.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array; for example, [{...}, 5] gives one group.
                JSONObject groupObj = ageGroupsArray.optJSONObject(i);
                if (groupObj != null) {
                    String name = groupObj.optString("name", "");
                    int minAge = groupObj.optInt("minAge", 0);
                    // An absent or JSON-null maxAge becomes -1, which toJson writes back as JSON
                    // null, so the open upper bound survives a round trip.
                    int maxAge = groupObj.isNull("maxAge") ? -1 : groupObj.optInt("maxAge", -1);
                    ageGroups.add(new AgeGroup(name, minAge, maxAge));
                }
            }
            builder.setAgeGroups(ageGroups);
        }

        // 解析宵禁配置
        JSONObject curfew = json.optJSONObject("curfew");
        // Without a curfew object, curfew stays disabled with hours 22 and 6 and an empty
        // appliesTo list.
        if (curfew != null) {
            builder.setCurfewEnabled(curfew.optBoolean("enabled", false))
                   .setCurfewStartHour(curfew.optInt("startHour", 22))
                   .setCurfewEndHour(curfew.optInt("endHour", 6));

            JSONArray appliesTo = curfew.optJSONArray("appliesTo");
            if (appliesTo != null) {
                List<String> appliesToList = new ArrayList<>();
                for (int i = 0; i < appliesTo.length(); i++) {
                    // Every position is kept: optString turns non-string entries into their text,
                    // so 3 becomes "3", and it uses "" as the fallback.
                    appliesToList.add(appliesTo.optString(i, ""));
                }
                builder.setAppliesTo(appliesToList);
            }
        }

        return builder.build();
    }

    /**
     * 从JSON字符串解析配置
     * @param jsonString 配置JSON字符串
     * @return ZenvaRioConfig实例，如果解析失败返回null
     */
    @Nullable
    public static ZenvaRioConfig fromJsonString(@Nullable String jsonString) {
        // Both null and "" return null without logging. Malformed text, or text that is a JSON
        // array rather than an object, throws JSONException, which is logged before returning
        // null.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            return fromJson(json);
        } catch (JSONException e) {
            SdkUtils.logDebug("ZenvaRioConfig fromJsonString error: " + e.getMessage());
            return null;
        }
    }

    public int getWarningIntervalMinutes() {
        return warningIntervalMinutes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 将配置转换为JSON字符串
     */
    @NonNull
    public String toJson() {
        // Writes all four parts even when the lists are empty or the feature is off, so a
        // successful call produces the same keys every time.
        try {
            JSONObject json = new JSONObject();
            json.put("enabled", enabled);
            json.put("warningIntervalMinutes", warningIntervalMinutes);

            JSONObject ageLimits = new JSONObject();
            ageLimits.put("underageMaxMinutesPerDay", underageMaxMinutesPerDay);
            ageLimits.put("underageMaxMinutesPerSession", underageMaxMinutesPerSession);
            ageLimits.put("teenMaxMinutesPerDay", teenMaxMinutesPerDay);
            ageLimits.put("teenMaxMinutesPerSession", teenMaxMinutesPerSession);
            ageLimits.put("adultMaxMinutesPerDay", adultMaxMinutesPerDay);
            json.put("ageLimits", ageLimits);

            JSONArray ageGroupsArray = new JSONArray();
            for (AgeGroup group : ageGroups) {
                JSONObject groupObj = new JSONObject();
                groupObj.put("name", group.getName());
                groupObj.put("minAge", group.getMinAge());
                // -1 is mapped to JSON null, the inverse of the fromJson rule for maxAge.
                groupObj.put("maxAge", group.getMaxAge() == -1 ? JSONObject.NULL : group.getMaxAge());
                ageGroupsArray.put(groupObj);
            }
            json.put("ageGroups", ageGroupsArray);

            JSONObject curfew = new JSONObject();
            curfew.put("enabled", curfewEnabled);
            curfew.put("startHour", curfewStartHour);
            curfew.put("endHour", curfewEndHour);

            JSONArray appliesToArray = new JSONArray();
            for (String value : appliesTo) {
                appliesToArray.put(value);
            }
            curfew.put("appliesTo", appliesToArray);
            json.put("curfew", curfew);

            return json.toString();
        } catch (JSONException e) {
            SdkUtils.logDebug("ZenvaRioConfig toJson error: " + e.getMessage());
            // On a JSONException the fallback "{}" is returned; passed back to fromJsonString, it
            // gives an all-default config with enabled false.
            return "{}";
        }
    }

    /**
     * Copies every scalar from the builder and snapshots both lists with new ArrayList before
     * wrapping them, so a builder can be reused or changed after build without affecting earlier
     * configs.
     */
    private ZenvaRioConfig(@NonNull ZenvaRioConfigBuilder builder) {
        this.enabled = builder.enabled;
        this.underageMaxMinutesPerDay = builder.underageMaxMinutesPerDay;
        this.underageMaxMinutesPerSession = builder.underageMaxMinutesPerSession;
        this.teenMaxMinutesPerDay = builder.teenMaxMinutesPerDay;
        this.teenMaxMinutesPerSession = builder.teenMaxMinutesPerSession;
        this.adultMaxMinutesPerDay = builder.adultMaxMinutesPerDay;
        this.ageGroups = Collections.unmodifiableList(
            new ArrayList<>(builder.ageGroups)
        );
        this.curfewEnabled = builder.curfewEnabled;
        this.curfewStartHour = builder.curfewStartHour;
        this.curfewEndHour = builder.curfewEndHour;
        this.appliesTo = Collections.unmodifiableList(
            new ArrayList<>(builder.appliesTo)
        );
        this.warningIntervalMinutes = builder.warningIntervalMinutes;
    }

    /**
     * A mutable, unsynchronized builder; its field initializers are the defaults for any value
     * that is never set.
     */
    public static class ZenvaRioConfigBuilder {

        // Default values
        private boolean enabled = false;
        private int underageMaxMinutesPerDay = 60;
        private int underageMaxMinutesPerSession = 30;
        private int teenMaxMinutesPerDay = 180;
        private int teenMaxMinutesPerSession = 90;
        /**
         * Matches the fallback fromJson passes for adultMaxMinutesPerDay.
         */
        private int adultMaxMinutesPerDay = -1;
        @NonNull
        private List<AgeGroup> ageGroups = new ArrayList<>();
        private boolean curfewEnabled = false;
        /**
         * The default curfew hours are start 22 and end 6, the same fallbacks fromJson uses for
         * startHour and endHour.
         */
        private int curfewStartHour = 22;
        private int curfewEndHour = 6;
        @NonNull
        private List<String> appliesTo = new ArrayList<>();
        private int warningIntervalMinutes = 30;

        
        public ZenvaRioConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        
        public ZenvaRioConfigBuilder setUnderageMaxMinutesPerDay(int minutes) {
            this.underageMaxMinutesPerDay = minutes;
            return this;
        }
        
        public ZenvaRioConfigBuilder setUnderageMaxMinutesPerSession(int minutes) {
            this.underageMaxMinutesPerSession = minutes;
            return this;
        }
        
        public ZenvaRioConfigBuilder setTeenMaxMinutesPerDay(int minutes) {
            this.teenMaxMinutesPerDay = minutes;
            return this;
        }
        
        public ZenvaRioConfigBuilder setTeenMaxMinutesPerSession(int minutes) {
            this.teenMaxMinutesPerSession = minutes;
            return this;
        }
        
        public ZenvaRioConfigBuilder setAdultMaxMinutesPerDay(int minutes) {
            this.adultMaxMinutesPerDay = minutes;
            return this;
        }
        
        /**
         * Keeps the caller's list by reference, not a copy; null is replaced by a fresh empty
         * list, so build never copies a null.
         */
        public ZenvaRioConfigBuilder setAgeGroups(@Nullable List<AgeGroup> ageGroups) {
            this.ageGroups = ageGroups != null ? ageGroups : new ArrayList<>();
            return this;
        }
        
        public ZenvaRioConfigBuilder setCurfewEnabled(boolean enabled) {
            this.curfewEnabled = enabled;
            return this;
        }
        
        public ZenvaRioConfigBuilder setCurfewStartHour(int hour) {
            this.curfewStartHour = hour;
            return this;
        }
        
        public ZenvaRioConfigBuilder setCurfewEndHour(int hour) {
            this.curfewEndHour = hour;
            return this;
        }
        
        /**
         * Same rule as setAgeGroups: the list is held by reference until build copies it, and null
         * becomes an empty list.
         */
        public ZenvaRioConfigBuilder setAppliesTo(@Nullable List<String> appliesTo) {
            this.appliesTo = appliesTo != null ? appliesTo : new ArrayList<>();
            return this;
        }
        
        public ZenvaRioConfigBuilder setWarningIntervalMinutes(int minutes) {
            this.warningIntervalMinutes = minutes;
            return this;
        }
        
        /**
         * Can be called repeatedly; each call yields an independent config with its own list
         * copies.
         */
        public ZenvaRioConfig build() {
            return new ZenvaRioConfig(this);
        }
    }

    /**
     * 年龄组配置
     */
    public static class AgeGroup {
        /**
         * Immutable once built; fromJson passes "" for a missing name, 0 for a missing minAge and
         * -1 for a missing maxAge.
         */
        private final String name;
        private final int minAge;
        private final int maxAge;

        public AgeGroup(String name, int minAge, int maxAge) {
            this.name = name;
            this.minAge = minAge;
            this.maxAge = maxAge;
        }

        /**
         * Returns -1 when no upper bound was given.
         */
        public int getMaxAge() {
            return maxAge;
        }

        public int getMinAge() {
            return minAge;
        }

        public String getName() {
            return name;
        }
    }
}
