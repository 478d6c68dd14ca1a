package com.lanravo.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lanravo.LanravoApplicationDelegate;
import com.scottyab.rootbeer.RootBeer;

/**
 * Probes of the device's identity, integrity, connectivity and location settings, reported to
 * JavaScript as the dynamic device info.
 */
public class DeviceDirector {

    public static String getDeviceID() {
        return LanravoApplicationDelegate.getDeviceUtils().getDeviceId();
    }

    public static boolean getWiFi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as not on Wi-Fi.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // Only a connected Wi-Fi network counts; mobile data and other types return false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The raw root probe, without the production-only gate of {@link RootUtil#isDeviceRooted}.
     */
    public static boolean getRooted(Context context) {
        return new RootBeer(context).isRootedWithoutBusyBoxCheck();
    }

    public static boolean getGPS(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean getNetLocation(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    public static boolean getLocationServices() {
        // Uses the application context, so it needs no screen. Either provider being enabled
        // counts as location on.
        Context context = LanravoApplicationDelegate.getContext();
        return getGPS(context) || getNetLocation(context);
    }

    /**
     * True when the developer setting that lets apps supply mock locations is on.
     */
    public static boolean getMockLocation() {
        Context context = LanravoApplicationDelegate.getContext();
        String setting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // Any value other than "0" counts as on; an absent setting counts as off.
        return setting != null && !"0".equals(setting);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service reads as disabled.
        return manager != null && manager.isProviderEnabled(provider);
    }
}
