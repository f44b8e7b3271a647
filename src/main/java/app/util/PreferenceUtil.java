package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

/**
 * Tiered secrets store: tokens and passwords (the keys in {@link #SENSITIVE_KEYS})
 * live in {@link SecurePreferences} — backed by
 * {@link androidx.security.crypto.EncryptedSharedPreferences} — while the fixed-key
 * AES envelope on the legacy {@link SharedPreferences} remains as the fallback for
 * the non-sensitive keys and for any secret key when the secure tier failed to
 * initialize. {@code getString} lazily migrates a sensitive secret found only in
 * the plain tier into the secure tier.
 */
public class PreferenceUtil {
    /**
     * Only these keys use the secure tier. Any other key, even a secret, goes through the hex AES
     * envelope in the plain store.
     */
    public static final Set SENSITIVE_KEYS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{
        SdkConfig.ACCESS_TOKEN_KEY,
        SdkConfig.REFRESH_TOKEN_KEY,
        SdkConfig.PASSWORD_KEY,
        SdkConfig.PASSWORD_GUEST_KEY,
        "LOGIN_GOOGLE_TOKEN",
        "LOGIN_FACEBOOK_TOKEN",
        "LOGIN_APPLE_TOKEN"
    })));

    private static byte[] decrypt(String text) throws Exception {
        SecretKeySpec key;
        IvParameterSpec iv;
        Cipher cipher;

        // Empty input throws; readLegacy turns that into "", which is how a missing key reads.
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            // Key, IV and transformation must match encrypt exactly, or values already stored no
            // longer decrypt.
            key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
            iv = new IvParameterSpec("fedcba9876543210".getBytes());
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            return cipher.doFinal(fromHex(text));
        }
        catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    private static byte[] encrypt(String text) throws Exception {
        SecretKeySpec key;
        IvParameterSpec iv;
        Cipher cipher;

        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }

        try {
            key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
            iv = new IvParameterSpec("fedcba9876543210".getBytes());
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            // Uses the default charset, paired with new String(...) in readLegacy; both sides must
            // change together.
            return cipher.doFinal(text.getBytes());
        }
        catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    public static byte[] fromHex(String text) {
        byte[] buff;
        int pos;

        if (text == null) {
            return null;
        }

        // Fewer than two chars gives null, and an odd length drops the last char ("0a1" gives one
        // byte, 0x0a). Non-hex text throws NumberFormatException.
        if (text.length() < 2) {
            return null;
        }
        else {
            buff = new byte[text.length() / 2];
        }

        pos = 0;
        while (pos < buff.length) {
            buff[pos] = (byte)Integer.parseInt(text.substring(pos * 2, (pos * 2) + 2), 16);
            pos += 1;
        }

        return buff;
    }

    public static String toHex(byte[] data) {
        StringBuilder hex;
        int pos;

        if (data == null) {
            return null;
        }

        hex = new StringBuilder(data.length * 2);
        pos = 0;
        while (pos < data.length) {
            // Pads bytes below 0x10 to two chars (0x0a becomes "0a") so fromHex's two-char pairs
            // stay aligned.
            if ((data[pos] & 0xFF) < 0x10) {
                hex.append('0');
            }

            hex.append(Integer.toHexString(data[pos] & 0xFF));
            pos += 1;
        }

        return hex.toString();
    }

    private SharedPreferences prefs = null;
    private SecurePreferences securePrefs;

    public PreferenceUtil(Context context) {
        if (context != null) {
            // With a null context both stores stay null. Non-sensitive reads then fail inside
            // readLegacy's catch and return "".
            prefs = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
            securePrefs = SecurePreferences.getInstance(context);
        }
    }

    /** Legacy AES-envelope read — fallback for old ciphertext and for keys the secure tier doesn't hold. */
    private String readLegacy(String key) {
        String decrypted;
        String value;

        try {
            // A missing key reads as "" and is only logged. decrypt then throws, so the result is
            // "".
            value = prefs.getString(key, "").trim();
            if (TextUtils.isEmpty(value)) {
                SdkUtils.logDebug("Key empty: " + key);
            }

            decrypted = new String(decrypt(value));
        }
        catch (Exception error) {
            SdkUtils.logDebug("PreferenceUtil: " + error.getMessage());
            return "";
        }

        return decrypted;
    }

    /**
     * Read a key. Sensitive secrets come from the secure tier, lazily migrating
     * a legacy AES-envelope value into it on first read; every other key (and
     * any key when the secure tier is unavailable) falls back to the legacy
     * envelope read.
     */
    public String getString(String key) {
        // The secure tier is used only when SecurePreferences.getInstance succeeded; otherwise
        // sensitive keys take the legacy path below.
        if (key != null && SENSITIVE_KEYS.contains(key) && securePrefs != null) {
            if (!securePrefs.contains(key) && prefs != null && prefs.contains(key)) {
                String legacy = readLegacy(key);
                if (!TextUtils.isEmpty(legacy)) {
                    // Asynchronous, but apply updates the in-memory map first, so the read below
                    // already sees the migrated value.
                    securePrefs.putStringAsync(key, legacy);
                }
                // Remove the legacy copy whether or not it could be migrated.
                prefs.edit().remove(key).apply();
            }

            return securePrefs.getString(key, "");
        }

        return readLegacy(key);
    }

    /**
     * Synchronously remove keys from both tiers, committing each store's deletes
     * before returning. Only sensitive keys are removed from the secure tier.
     */
    public void removeKeys(String... keys) {
        if (keys == null || keys.length == 0) {
            return;
        }
        if (securePrefs != null) {
            // Non-sensitive keys are never removed from the secure tier.
            java.util.ArrayList sensitive = new java.util.ArrayList();
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null && SENSITIVE_KEYS.contains(keys[i])) {
                    sensitive.add(keys[i]);
                }
            }
            if (!sensitive.isEmpty() && !securePrefs.removeAll((String[])sensitive.toArray(new String[0]))) {
                android.util.Log.w("ExampleSDK", "PreferenceUtil: sync remove failed on secure tier");
            }
        }
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Every key, sensitive or not, is removed from the plain store so legacy copies go
            // too.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null) {
                    editor.remove(keys[i]);
                }
            }
            if (!editor.commit()) {
                android.util.Log.w("ExampleSDK", "PreferenceUtil: sync remove failed on plain tier");
            }
        }
    }

    /**
     * Write asynchronously (apply). Sensitive secrets go to the secure tier,
     * clearing any legacy plain-tier copy of the key; everything else uses the
     * legacy AES envelope, and an empty value removes the key.
     */
    public void putString(String key, String value) {
        if (key != null && SENSITIVE_KEYS.contains(key) && securePrefs != null) {
            // A null value is stored as "", while putStringSync removes the key for empty values;
            // readers get "" either way.
            securePrefs.putStringAsync(key, value == null ? "" : value);
            // Drop any legacy plain-tier copy of the key.
            if (prefs != null && prefs.contains(key)) {
                prefs.edit().remove(key).apply();
            }
            return;
        }

        if (prefs == null) {
            android.util.Log.w("ExampleSDK", "PreferenceUtil: no backing store, dropped write of '" + key + "'");
            return;
        }
        // An empty value removes the key, which later reads back as "".
        if (value == null || value.isEmpty()) {
            prefs.edit().remove(key).apply();
            return;
        }
        try {
            String ciphertext = toHex(encrypt(value));
            prefs.edit().putString(key, ciphertext).apply();
        }
        catch (Exception error) {
            android.util.Log.w("ExampleSDK", "PreferenceUtil: failed to persist '" + key + "': " + error.getMessage());
        }
    }

    /**
     * Write synchronously (commit). Sensitive secrets go to the secure tier (an
     * empty value removes them there), clearing any legacy plain-tier copy of the
     * key; everything else uses the legacy AES envelope, and an empty value
     * removes the key.
     */
    public void putStringSync(String key, String value) {
        String ciphertext;

        // Same routing as putString, but every write commits before returning.
        if (key != null && SENSITIVE_KEYS.contains(key) && securePrefs != null) {
            if (value == null || value.isEmpty()) {
                securePrefs.remove(key);
            }
            else {
                securePrefs.putStringSync(key, value);
            }
            // Drop any legacy plain-tier copy of the key.
            if (prefs != null && prefs.contains(key)) {
                prefs.edit().remove(key).commit();
            }
            return;
        }

        if (prefs == null) {
            android.util.Log.w("ExampleSDK", "PreferenceUtil: no backing store, dropped write of '" + key + "'");
            return;
        }

        if (value == null || value.isEmpty()) {
            prefs.edit().remove(key).commit();
            return;
        }

        try {
            ciphertext = toHex(encrypt(value));
            prefs.edit().putString(key, ciphertext).commit();
        }
        catch (Exception error) {
            android.util.Log.w("ExampleSDK", "PreferenceUtil: failed to persist '" + key + "': " + error.getMessage());
        }
    }
}
