package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * Encrypted preferences for tokens and passwords, the keys in
 * {@link PreferenceUtil#SENSITIVE_KEYS}. Values are stored through
 * {@link EncryptedSharedPreferences} (AES256-SIV for keys, AES256-GCM for values)
 * with an AES256-GCM {@link MasterKey}.
 */
public final class SecurePreferences {
	/**
	 * Set when creation fails and never cleared.
	 */
	private static volatile boolean fallbackActive = false;

	private static volatile SecurePreferences instance = null;

	/**
	 * Returns the shared instance, creating it on first use. Returns null when the
	 * context is null or the encrypted store could not be created; callers
	 * ({@link PreferenceUtil}) then fall back to the legacy store.
	 */
	public static synchronized SecurePreferences getInstance(Context applicationContext) {
		// After a failed creation the instance stays null, so every later call retries creation.
		if (instance != null) {
			return instance;
		}
		if (applicationContext == null) {
			return null;
		}
		// The application context keeps the singleton from holding an Activity.
		Context appContext = applicationContext.getApplicationContext();
		try {
			MasterKey masterKey = new MasterKey.Builder(appContext)
					.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
					.build();
			// Changing the file name or the schemes makes values already stored unreadable.
			SharedPreferences prefs = EncryptedSharedPreferences.create(
					appContext,
					"vlplay_secure",
					masterKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
			instance = new SecurePreferences(prefs);
		}
		catch (Exception e) {
			android.util.Log.w("ExampleSDK", "SecurePreferenceUtil init failed — tokens and passwords fall back to the legacy store: " + e, e);
			fallbackActive = true;
		}
		return instance;
	}

	private final SharedPreferences prefs;

	private SecurePreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public boolean removeAll(String... keys) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null) {
				editor.remove(keys[i]);
			}
		}
		// commit blocks until written and returns false if the write failed.
		return editor.commit();
	}

	public boolean remove(String key) {
		return prefs.edit().remove(key).commit();
	}

	/** Fire-and-forget encrypted write. */
	public void putStringAsync(String key, String value) {
		// A null value is stored as "", so contains() returns true afterwards.
		prefs.edit().putString(key, value == null ? "" : value).apply();
	}

	/** Blocking encrypted write. */
	public boolean putStringSync(String key, String value) {
		return prefs.edit().putString(key, value == null ? "" : value).commit();
	}
}
