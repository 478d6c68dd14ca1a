/*
 * Gathers device facts for the app: an identifier, the Wi-Fi MAC address, and orientation helpers
 * that translate between the app's orientation names and Android's ActivityInfo screen-orientation
 * constants. The name-to-constant mapping is a static table filled once when the class loads,
 * while the instance members read the injected Context. sendPreviousOrientation reads the display
 * rotation and records the matching name in mPreviousOrientation.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {
    private static final String LANRAVO_ORIENTATION_LANDSCAPE = "landscape";
    private static final String LANRAVO_ORIENTATION_PORTRAIT = "portrait";
    private static final String LANRAVO_ORIENTATION_REVERSE_LANDSCAPE = "reverseLandscape";
    private static final String LANRAVO_ORIENTATION_REVERSE_PORTRAIT = "reversePortrait";
    private static final String ORIENTATION = "orientation";
    /**
     * Keys are the four orientation names; lanravoToAndroidOrientation is the only reader.
     */
    private static final HashMap<String, Integer> ORIENTATIONS;
    private static final String TEST_APP_PACKAGE_PREFIX = "com.lanravo.android.shellgame.";

    private String mPreviousOrientation = LANRAVO_ORIENTATION_PORTRAIT;

    @Inject
    Context mContext;

    @Inject
    @Named("Current")
    Provider<Activity> mActivity;

    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;

    static {
        ORIENTATIONS = new HashMap<String, Integer>();
        ORIENTATIONS.put(LANRAVO_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ORIENTATIONS.put(LANRAVO_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ORIENTATIONS.put(LANRAVO_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        ORIENTATIONS.put(LANRAVO_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    @Inject
    DeviceUtils() {
    }

    /**
     * Prefers the advertising id; any exception from the advertising client falls back to the UUID
     * held in LanravoPreferences.
     */
    public String getDeviceId() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
        } catch (Exception e) {
            return LanravoPreferences.instance().getDeviceUUID();
        }
    }

    /**
     * Returns the portrait name unconditionally, so as written isPortraitOrientation and
     * isSomePortraitOrientation are true and the other name-based checks are false.
     */
    public String getOrientation() {
        return LANRAVO_ORIENTATION_PORTRAIT;
    }

    public String getMACAddress() {
        WifiManager wifiMan = (WifiManager) mContext.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan != null ? wifiMan.getConnectionInfo() : null;
        // Null when the Wi-Fi service or its connection info is unavailable.
        return wifiInf != null ? wifiInf.getMacAddress() : null;
    }

    private int getDeviceOrientationToSet() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            return windowManager.getDefaultDisplay().getRotation();
        }

        // -1 matches none of the Surface.ROTATION_ values, so sendPreviousOrientation falls to its
        // default case and keeps the earlier name.
        return -1;
    }

    public void sendPreviousOrientation() {
        int currentOrientation = getDeviceOrientationToSet();

        // Rotation 0 maps to portrait, 90 to landscape, 180 to reverse portrait and 270 to reverse
        // landscape; any other value leaves mPreviousOrientation unchanged.
        switch (currentOrientation) {
            case Surface.ROTATION_0:
                mPreviousOrientation = LANRAVO_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_180:
                mPreviousOrientation = LANRAVO_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                mPreviousOrientation = LANRAVO_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                mPreviousOrientation = LANRAVO_ORIENTATION_LANDSCAPE;
                break;
            default:
        }
    }

    public static int lanravoToAndroidOrientation(String lanravoOrientation) {
        // The map result is unboxed to int, so a name not in ORIENTATIONS yields null and throws
        // NullPointerException.
        return ORIENTATIONS.get(lanravoOrientation);
    }

    public boolean isPortraitOrientation() {
        String orientation = getOrientation();
        // The comparison ignores case, so "Portrait" also matches.
        return orientation.equalsIgnoreCase(LANRAVO_ORIENTATION_PORTRAIT);
    }
    public boolean isLandscapeOrientation() {
        String orientation = getOrientation();
        return orientation.equalsIgnoreCase(LANRAVO_ORIENTATION_LANDSCAPE);
    }
    public boolean isReversePortraitOrientation() {
        String orientation = getOrientation();
        return orientation.equalsIgnoreCase(LANRAVO_ORIENTATION_REVERSE_PORTRAIT);
    }
    public boolean isReverseLandscapeOrientation() {
        String orientation = getOrientation();
        return orientation.equalsIgnoreCase(LANRAVO_ORIENTATION_REVERSE_LANDSCAPE);
    }

    public boolean isSomePortraitOrientation() {
        return isPortraitOrientation() || isReversePortraitOrientation();
    }

    public boolean isSomeLandscapeOrientation() {
        return isLandscapeOrientation() || isReverseLandscapeOrientation();
    }

    public static boolean isLandscapeOrientation(int orientation) {
        // Accepts sensor landscape as well as fixed and reverse landscape; sensor portrait and
        // every other value return false.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

}
