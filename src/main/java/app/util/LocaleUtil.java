package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the SDK in the chosen language ("vie" | "eng" | "khm") and applies
 * that locale to the process default and to resources.
 */
public abstract class LocaleUtil {
    /**
     * Guarded by the LocaleUtil.class lock; notifyListeners copies it under that lock.
     */
    private static final List LISTENERS = new ArrayList();

    /** Receives the current language after it has been changed. */
    public interface LanguageListener {
        void onLanguageChanged(String language);
    }

    /**
     * Set the default locale to the saved language and update the given
     * context's resources configuration to it.
     */
    public static void applyLocale(Context context) {
        String language;
        Locale locale;
        Resources resources;
        Configuration configuration;
        LocaleList localeList;

        if (context == null) {
            return;
        }

        language = getSavedLanguage(context);
        locale = toLocale(language);
        // Changes the process-wide default too, so default-locale formatting follows the chosen
        // language, not only these resources.
        Locale.setDefault(locale);

        resources = context.getResources();
        // Works on a copy; the live configuration changes only through updateConfiguration.
        configuration = new Configuration(resources.getConfiguration());
        localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** The current language for {@code vie}/{@code eng}/{@code khm}; defaults to Vietnamese. */
    public static String getSavedLanguage(Context context) {
        String language;

        if (context != null) {
            language = context.getApplicationContext()
                    .getSharedPreferences("vlplay_sdk_locale", Context.MODE_PRIVATE)
                    .getString("language", null);
            // A stored empty string counts as missing and yields "vie". A stored value is returned
            // without validation.
            if (!TextUtils.isEmpty(language)) {
                return language;
            }
        }

        return "vie";
    }

    /** Map a language code to the canonical {@code vie}/{@code eng}/{@code khm}, or null. */
    private static String normalizeLanguage(String language) {
        String code;

        if (TextUtils.isEmpty(language)) {
            return null;
        }

        // Trimmed and lowercased, so " EN " becomes "eng" and "km" becomes "khm"; region tags such
        // as "en-US" give null.
        code = language.trim().toLowerCase(Locale.US);
        if ("vie".equals(code) || "eng".equals(code)
                || "khm".equals(code)) {
            return code;
        }

        if ("vi".equals(code)) {
            return "vie";
        }

        if ("en".equals(code)) {
            return "eng";
        }

        if ("km".equals(code)) {
            return "khm";
        }

        return null;
    }

    private static void notifyListeners(String language) {
        List snapshot;
        int count;

        synchronized (LocaleUtil.class) {
            // Listeners run on a copy outside the lock, so a listener can change the list without
            // ConcurrentModificationException. A throwing listener does not stop the rest.
            snapshot = new ArrayList(LISTENERS);
        }

        count = 0;
        while (count < snapshot.size()) {
            try {
                ((LanguageListener)snapshot.get(count)).onLanguageChanged(language);
            }
            catch (Throwable ignored) {
            }
            count += 1;
        }
    }

    /** Persist the chosen language (vie/eng/khm; anything else clears it), re-apply +
     * notify. */
    public static void setLanguage(Context context, String language) {
        SharedPreferences preferences;
        String normalized;

        if (context == null) {
            return;
        }

        normalized = normalizeLanguage(language);
        preferences = context.getApplicationContext()
                .getSharedPreferences("vlplay_sdk_locale", Context.MODE_PRIVATE);
        // An empty or unrecognized language clears the saved value, so "vie" applies afterwards.
        if (TextUtils.isEmpty(normalized)) {
            preferences.edit().remove("language").apply();
        }
        else {
            preferences.edit().putString("language", normalized).apply();
        }

        // Updates only the application context's resources. Contexts already built by wrapContext
        // keep the configuration they were created with.
        applyLocale(context.getApplicationContext());
        // Listeners get the value re-read from storage, e.g. "vie" after a clear, not the argument
        // passed in.
        notifyListeners(getSavedLanguage(context));
    }

    /**
     * Anything but "eng" or "khm", including null, maps to Vietnamese.
     */
    private static Locale toLocale(String language) {
        if ("eng".equals(language)) {
            return Locale.ENGLISH;
        }

        if ("khm".equals(language)) {
            return new Locale("km");
        }

        return new Locale("vi");
    }

    /**
     * Return a context whose configuration uses the saved language, e.g. for an
     * Activity's {@code attachBaseContext}. Also sets the default locale.
     */
    public static Context wrapContext(Context base) {
        String language;
        Locale locale;
        Configuration configuration;

        if (base == null) {
            return null;
        }

        language = getSavedLanguage(base);
        locale = toLocale(language);
        // Copied so the base context's configuration is left unchanged; createConfigurationContext
        // returns a separate context.
        configuration = new Configuration(base.getResources().getConfiguration());
        Locale.setDefault(locale);

        return createLocaleContext(base, configuration, locale);
    }

    private static Context createLocaleContext(Context base, Configuration configuration, Locale locale) {
        LocaleList localeList;

        localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
