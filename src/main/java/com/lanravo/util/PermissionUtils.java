/*
 * Requests Android runtime permissions from the activity that the injected provider reports as
 * current, and reports each outcome to a PermissionObserver. The simple request goes straight to
 * the system dialog. The prompted request first shows a rationale dialog, or a dialog leading to
 * the app's settings page for a permission recorded as denied. Pending observers are kept in a map
 * keyed by permission until onRequestPermissionsResult, which the hosting activity must forward,
 * delivers the result. Denials are recorded in preferences so that later prompted requests take
 * the settings path.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class PermissionUtils {
    /**
     * Counts successful launches of the settings screen; this class only increments it.
     */
    public int comingBackFromSettingsCount = 0;
    @Inject
    PreferencesManager.LanravoManager mLanravoPreferences;
    /**
     * Injected with the same type as mLanravoPreferences.
     */
    @Inject
    PreferencesManager.LanravoManager mPreferencesManager;
    @Inject
    Context mContext;
    @Inject
    @Named("Current")
    Provider<Activity> mActivity;
    /**
     * The permission last sent to the settings screen, set just before that screen opens.
     */
    public String settingPermissionToCheck;

    @Inject
    PermissionUtils() {
    }

    public interface PermissionObserver {
        void onPermissionResult(String permission, boolean isGranted);
    }
    public static final String TAG = "PERMISSION_UTILS";
    public static final int SETTINGS_REQUEST_CODE = 151;
    /**
     * One observer per permission. A second request for the same permission before a result
     * arrives replaces the first observer, which then gets no callback.
     */
    private Map<String, PermissionObserver> mObservers = new HashMap<>();

    public void requestPermission(String permission, PermissionObserver observer) {
        if (hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
            return;
        }

        doRequestPermission(permission, observer);
    }

    /**
     * Checks run in this order: already granted or no activity, then the system's rationale flag,
     * then a recorded denial, then the plain system request.
     */
    public void requestPermission(final String permission, String title, String prompt, String settingsPrompt, PermissionObserver observer) {
        // Granted already, or with no current activity to ask from: the observer gets the
        // permission's current state.
        if (hasPermission(permission) || mActivity.get() == null) {
            observer.onPermissionResult(permission,  hasPermission(permission));
            return;
        }

        // Android asks for a rationale: show the Lanravo explanation popup before requesting again
        if (mActivity.get().shouldShowRequestPermissionRationale(permission)) {
            showSoftPromptWithRational(permission, title, prompt, observer);
        } else {
            // If denied before, ask in settings
            if (mLanravoPreferences.hasDeniedPermission(permission)) {
                showSoftPromptWithGoToSettings(permission, settingsPrompt, observer);
            }
            // Else, request with Android's native permission popup
            else {
                doRequestPermission(permission, observer);
            }
        }
    }

    private void showSoftPromptWithRational(final String permission, String title, String description, PermissionObserver observer) {

        boolean showDescription = false;
        if (description != null && description.length() > 0) {
            showDescription = true;
        }

        // A null or empty description skips the rationale dialog and requests at once.
        if (!showDescription) {
            doRequestPermission(permission, observer);
            return;
        }

        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(title, description, "OK");

        // The listener is set through a static method; show() hands it to this dialog, the next
        // one shown.
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                doRequestPermission(permission, observer);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                // Declining the rationale records a denial, so later prompted requests without a
                // rationale go to the settings dialog.
                observer.onPermissionResult(permission,  false);
                mLanravoPreferences.setHasDeniedPermission(permission);
            }
        });

        // The current activity must be an AppCompatActivity, because the dialog needs its support
        // fragment manager.
        AppCompatActivity compatActivity = (AppCompatActivity)mActivity.get();
        if (compatActivity != null) {
            dialog.show(compatActivity.getSupportFragmentManager());
        }
    }

    private void showSoftPromptWithGoToSettings(final String permission, String description, PermissionObserver observer) {
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(description, true, true);
        // The button text comes from HomeActivity's resources, so a home activity instance must
        // exist at this point.
        dialog.setOkButtonText(HomeActivity.getHomeActivity().getResources().getString(R.string.settings));

        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.parse("package:" + mContext.getPackageName());
                intent.setData(uri);
                intent.putExtra("Permission", permission);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // The observer is registered so that a result forwarded to
                // onRequestPermissionsResult can reach it.
                addObserver(permission, observer);
                settingPermissionToCheck = permission;
                try {
                    mActivity.get().startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                    // Incremented only after the settings screen has started. If no screen handles
                    // the intent, the exception is swallowed and the observer stays in the map.
                    comingBackFromSettingsCount ++;
                } catch (ActivityNotFoundException e) {

                }
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                observer.onPermissionResult(permission,  false);
            }
        });

        AppCompatActivity compatActivity = (AppCompatActivity)mActivity.get();
        if (compatActivity != null) {
            dialog.show(compatActivity.getSupportFragmentManager());
        }
    }

    public boolean hasPermission(String permission) {
        // With no current activity, the permission is reported as not granted.
        if (mActivity.get() == null)
            return false;
        return ContextCompat.checkSelfPermission(mActivity.get(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both conditions are checked again because the rationale dialog can call this later, when the
     * state may have changed.
     */
    private void doRequestPermission(String permission, PermissionObserver observer) {
        if (hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
            return;
        }

        if (mActivity.get() == null) {
            observer.onPermissionResult(permission, false);
            return;
        }

        addObserver(permission, observer);
        // The request code is fixed at 0; the result handler ignores the code and matches by
        // permission.
        ActivityCompat.requestPermissions(mActivity.get(), new String[] { permission }, 0);
    }

    private synchronized void addObserver(String permission, PermissionObserver observer) {
        mObservers.put(permission, observer);
    }

    private synchronized void removeObserver(String permission) {
        mObservers.remove(permission);
    }

    /**
     * grantResults is read in step with permissions through the index i. Each observer is called
     * once and then removed, and permissions with no registered observer are skipped.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i = 0;
        for (String permission : permissions) {
            PermissionObserver observer = mObservers.get(permission);
            if (observer != null) {
                observer.onPermissionResult(permission, grantResults[i] == PackageManager.PERMISSION_GRANTED);
                removeObserver(permission);
            }
            i++;
        }
    }
}
