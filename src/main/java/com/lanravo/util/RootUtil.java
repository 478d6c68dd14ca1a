/*
 * Decides whether the device should be blocked as compromised. isDeviceRooted gathers four
 * signals: a RootBeer root check without its BusyBox test, an emulator check, an attached
 * debugger, and a scan of running processes. It reports true only when at least one signal fires
 * and the app's production meta-data flag is set. Every helper is static and stateless, so the
 * results are recomputed on every call.
 */
package com.lanravo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.scottyab.rootbeer.RootBeer;

import java.util.List;

public class RootUtil {
    private static final String TAG = "RootUtil";
    private static final String[] blacklistedProcessNames = {
            "io.va.exposed",
            "com.in.parallel.accounts",
            "io.multiacount.whatsmulti",
            "do.multiple.cloner",
            "com.jumobile.multiapp",
            "com.jumobile.smartapp",
            "cloner.parallel.space.multiple.accounts.twoface",
            "com.polestar.super.clone",
            "multiple.clone.apps.accounts.lnstagram.whatsall",
            "com.ludashi.superclean",
            "foster.parallelspace.dualspace",
            "io.multiple.clone",
            "droidplugin"};

    public static boolean isDeviceRooted(Context context) {
        boolean deviceIsRooted = new RootBeer(context).isRootedWithoutBusyBoxCheck();
        boolean isRunningAsPlugin = isRunningAsPlugin(context.getApplicationContext());
        boolean isEmulator = AppUtils.isEmulator();
        boolean isDebuggerConnected = Debug.isDebuggerConnected();
        // When the flag is unset, even an emulator with a debugger attached yields false, because
        // the OR result is ANDed with shouldBlockDevice.
        return (deviceIsRooted || isDebuggerConnected || isEmulator || isRunningAsPlugin) && shouldBlockDevice(context);
    }

    private static boolean isRunningAsPlugin(final Context context) {

        final int pid = android.os.Process.myPid();
        final int uid = android.os.Process.myUid();

        final Object activityManagerObject = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManagerObject instanceof ActivityManager) {
            final ActivityManager activityManager = (ActivityManager) activityManagerObject;
            final List<ActivityManager.RunningAppProcessInfo> processList = activityManager
                    .getRunningAppProcesses();
            if (processList != null) {
                for (final ActivityManager.RunningAppProcessInfo processInfo : processList) {
                    // Any process under this app's uid with a different pid counts as a plugin
                    // host, whatever its name, and returns true at once without checking the
                    // blacklist.
                    if (processInfo.uid == uid && processInfo.pid != pid) {
                        return true;
                    } else {
                        final String processName = processInfo.processName;
                        // Lower-casing lets the all-lowercase blacklist match process names
                        // written in any case.
                        if (isProcessBlacklisted(processName.toLowerCase())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean shouldBlockDevice(Context context) {
        boolean isProduction = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            //Need to detect if this is truly a production build for just the lanravo module
            if (ai.metaData != null) {
                // getBoolean returns false when the key is absent, so a missing entry leaves
                // blocking off, just as missing meta-data or a missing package does.
                isProduction = ai.metaData.getBoolean("lanravo_production");
            }
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "e", e, "Could not get metadata lanravo_production");
        }

        boolean shouldBlockDevice = isProduction;
        return shouldBlockDevice;
    }

    private static boolean isProcessBlacklisted(final String processName) {
        for (final String blacklistedProcessName : blacklistedProcessNames) {
            // Matching uses substrings, so an entry matches anywhere inside a longer process name,
            // not only as the whole name.
            if (processName.contains(blacklistedProcessName)) {
                return true;
            }
        }
        return false;
    }
}
