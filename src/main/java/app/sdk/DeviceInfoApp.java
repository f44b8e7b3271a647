package app.sdk;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Application class — exposes device info and the local IP address.
 */
public abstract class DeviceInfoApp extends Application {

    // --- Device info ---
    public static final String OS_VERSION         = Build.VERSION.RELEASE;
    public static final String DEVICE_MODEL       = Build.MODEL;
    public static final String DEVICE_MANUFACTURER = Build.MANUFACTURER;
    /**
     * These are read once at class initialization, so a later locale change does not update
     * DEVICE_COUNTRY.
     */
    public static final String DEVICE_COUNTRY      = Locale.getDefault().getDisplayCountry();

    /* ── IP ── */
    public static String getIpAddress(Context context) throws SocketException {
        String ipAddress = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipInt = wifiManager != null && wifiManager.isWifiEnabled() ? wifiManager.getConnectionInfo().getIpAddress() : 0;
        // Wi-Fi that is on but not connected has no address (0), so the interfaces are scanned.
        if (ipInt != 0) {
            // The int holds the lowest byte first, so 0x0100A8C0 formats as 192.168.0.1. Locale.US keeps
            // ASCII digits whatever the device language.
            ipAddress = String.format(Locale.US, "%d.%d.%d.%d",
                    (ipInt & 0xff),
                    (ipInt >> 8 & 0xff),
                    (ipInt >> 16 & 0xff),
                    (ipInt >> 24 & 0xff));
        } else {
            // Otherwise the first non-loopback IPv4 address of any interface is returned, or null
            // when there is none.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while(networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while(inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipAddress = inetAddress.getHostAddress();
                        return ipAddress;
                    }
                }
            }
        }
        return ipAddress;
    }

}
