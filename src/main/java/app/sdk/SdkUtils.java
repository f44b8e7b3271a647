package app.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import app.util.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Centralized SDK utilities.
 */
public abstract class SdkUtils {

    /** Shared debug-enabled flag. */
    public static volatile boolean debugEnabled = false;

    /**
     * Created lazily by getSdkClient and guarded by the class lock.
     */
    private static PreferenceUtil client;

    /**
     * Log a debug message with the SDK tag. Only outputs when debugEnabled is true.
     */
    public static void logDebug(String message) {
        // String concatenation turns a null message into "null", so Log.d never receives null.
        if (debugEnabled) { Log.d("ZentorSDK", "" + message); }
    }

    /**
     * Check if the device has an active internet connection.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Only Wi-Fi, cellular and Ethernet transports count, and any other transport reports
        // false. This checks the transport, not whether internet access is validated.
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * Get the device's unique Android ID.
     */
    public static String getAndroidId(Context context) {
        if (context == null) return "";

        String result = "";
        // Any failure reading the setting yields an empty string, as do a null context and a
        // missing value. Callers never receive null.
        try {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            result = (androidId != null ? androidId : "");
        } catch (Throwable ignored) { }
        return result;
    }

    /**
     * Get the singleton PreferenceUtil instance.
     */
    public static synchronized PreferenceUtil getSdkClient(Context context) {
        if (client == null) {
            // Holds the application context so the long-lived singleton does not retain a passed
            // Activity. The first caller's context is kept and later ones are ignored.
            client = new PreferenceUtil(context.getApplicationContext());
        }
        return client;
    }

    /**
     * Get screen resolution as "widthxheight" string.
     */
    public static String getScreenResolution(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // A display 1080 wide and 2340 high gives "1080x2340".
        return width + "x" + height;
    }

    /**
     * Get a short device description: manufacturer, model and OS version.
     */
    public static String readDeviceInfo(Activity activity) {
        // A Samsung SM-G991B on Android 14 gives "samsung SM-G991B (Android 14)".
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }



    /**
     * Clear all user session data (tokens, user model fields).
     */
    public static void clearUserSession(Context context) {
        // With a null context the stored keys stay, but the in-memory user model below is still
        // reset.
        if (context != null) {
            PreferenceUtil client = getSdkClient(context);
            client.removeKeys(
                SdkConfig.USERNAME_KEY,
                SdkConfig.PASSWORD_KEY,
                "LOGIN_TYPE",
                SdkConfig.ACCESS_TOKEN_KEY,
                SdkConfig.REFRESH_TOKEN_KEY,
                SdkConfig.ACCOUNT_ID_KEY,
                SdkConfig.EMAIL_KEY,
                "LOGIN_GOOGLE_TOKEN",
                "LOGIN_FACEBOOK_TOKEN",
                "LOGIN_APPLE_TOKEN");
        }

        // Fields are blanked to empty strings and flags set to false, never null.
        VLPlaySDKManager.userModel.setAccessToken("");
        VLPlaySDKManager.userModel.setRefreshToken("");
        VLPlaySDKManager.userModel.setAccountId("");
        VLPlaySDKManager.userModel.setAccountName("");
        VLPlaySDKManager.userModel.setEmail("");
        VLPlaySDKManager.userModel.setPhone("");
        VLPlaySDKManager.userModel.setGuest(false);
        VLPlaySDKManager.userModel.setNeedUpdateProfile(false);
        VLPlaySDKManager.userModel.setSocialOnly(false);
    }

    /**
     * Read a config value from the sdkconfig properties file.
     * Returns null if the property is not found or can't be read.
     */
    public static String readConfigValue(Context context, String key) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the raw resource is absent. Opening id 0 throws
        // NotFoundException, which ends in a null result.
        int resourceId = resources.getIdentifier("sdkconfig", "raw", context.getPackageName());
        // The stream is closed on every path, including when load fails.
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            // Null when the key is missing from the file.
            return properties.getProperty(key);
        } catch (Resources.NotFoundException e) {
            logDebug("Unable to find the config file: " + e.getMessage());
        } catch (IOException e) {
            logDebug("Failed to open config file.");
        }
        return null;
    }
}
