package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;

/**
 * Checks of the host app's integration and of the device, run at start-up and on the SDK's screens.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    // Meta-data the host app declares in its manifest (LanravoPreferences reads the first two).
    private static final String GAME_ID = "lanravo_game_id";
    private static final String ENVIRONMENT = "lanravo_environment";
    private static final String PRODUCTION_FLAG = "lanravo_production";

    /**
     * @return the names of the host settings that are missing; an environment other than
     * "sandbox" or "production" counts as missing
     */
    public static ArrayList<String> checkVariables(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        LanravoPreferences preferences = LanravoPreferences.instance(context);
        if (preferences.getGameId() == null) {
            missing.add(GAME_ID);
        }
        // Any other environment name, or none, adds the environment to the missing list.
        if (!preferences.isSandboxEnvironment() && !preferences.isProductionEnvironment()) {
            missing.add(ENVIRONMENT);
        }
        return missing;
    }

    /**
     * Warns when the production environment is declared without the production flag that turns on
     * the rooted-device block (RootUtil), or the flag is set in the sandbox.
     */
    public static void checkEnvironment(Activity activity) {
        LanravoPreferences preferences = LanravoPreferences.instance(activity);
        boolean productionFlag = false;
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // getBoolean gives false when the key is absent or not a boolean.
            productionFlag = metaData != null && metaData.getBoolean(PRODUCTION_FLAG);
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "e", e, "Could not read the app's meta-data");
        }
        // Warns both ways: production without the flag, and the flag with any non-production
        // environment.
        if (preferences.isProductionEnvironment() != productionFlag) {
            ContraUtils.log(TAG, "w", String.format("%s \"%s\" does not match %s=%b",
                    ENVIRONMENT, preferences.getEnvironmentName(), PRODUCTION_FLAG, productionFlag));
        }
    }

    /**
     * Warns when the host app declares no version code: the server tells game builds apart by it,
     * for instance to force an update.
     */
    public static void checkAppCodeVersion(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // A version code of zero or less counts as undeclared.
            if (info.versionCode <= 0) {
                ContraUtils.log(TAG, "w", "The app declares no versionCode");
            }
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "e", e, "Could not read the app's version");
        }
    }

    public static boolean isEmulator() {
        // Any one of these build fields matching counts as an emulator.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Shows a short notice on each screen resume while the SDK runs against the sandbox.
     */
    public static void warnIfSandbox(Activity activity) {
        if (LanravoPreferences.instance(activity).isSandboxEnvironment()) {
            Toast.makeText(activity, R.string.util_sandbox_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws any drawable, such as an adaptive launcher icon, into a bitmap of its intrinsic size.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned and not copied, so the caller must not recycle
        // it. One with no bitmap is drawn instead.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
        // each side is at least 1 pixel.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable keeps these bounds after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
