package com.lanravo.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.R;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.PermissionUtils;

import javax.inject.Inject;

/**
 * Base of the SDK's screens. Subclasses inject themselves through their own Dagger component before
 * calling super.onCreate; their injection fills the three fields below.
 */
public abstract class LanravoInternalActivity extends AppCompatActivity {

    @Inject PermissionUtils mPermissions;
    @Inject LanravoControlCenter mControlCenter;
    @Inject PreferencesManager.LanravoManager mLanravoPreferencesManager;

    // Not in the graph (only the user-preferences subcomponent provides it), so it is looked up here.
    protected LanravoUserPreferences mLanravoUserPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null until onCreate has run.
        mLanravoUserPreferences = LanravoUserPreferences.instance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen coming back to the front is the current one again.
        LanravoApplicationDelegate.registerDaggerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered only on destroy, so a paused screen below another stays registered.
        LanravoApplicationDelegate.unregisterDaggerActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after super, so PermissionUtils answers requests by its own request codes.
        mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Back from the app's settings screen: the screen starts again once the player comes back, and
     * the permission asked for there is answered as it stands now.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPermissions.settingPermissionToCheck != null) {
            // The field is cleared before the result is delivered. A handler that sends the player
            // to settings again can then set it anew without this wiping it.
            String permission = mPermissions.settingPermissionToCheck;
            mPermissions.settingPermissionToCheck = null;
            // checkSelfPermission gives PERMISSION_GRANTED or PERMISSION_DENIED, the same values a
            // normal grantResults holds.
            mPermissions.onRequestPermissionsResult(PermissionUtils.SETTINGS_REQUEST_CODE, new String[] {permission},
                    new int[] {ContextCompat.checkSelfPermission(this, permission)});
        }
    }

    /**
     * Shows a fragment in the screen's content container, on the back stack.
     */
    public void navigateTo(Fragment fragment) {
        // Allowing state loss lets this run after onSaveInstanceState without throwing; such a
        // transaction can be lost if the screen is restored. The back-stack entry is named after
        // the fragment's class.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contents_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    public LanravoUserPreferences prefs() {
        return mLanravoUserPreferences;
    }

    public void toggleLoadingIndicator(boolean show) {
        if (show) {
            ProgressModalDialog.show(getSupportFragmentManager());
        } else {
            ProgressModalDialog.dismiss(getSupportFragmentManager());
        }
    }

    public <T extends View> T byId(int id) {
        // The view type is inferred at the call site; a wrong type throws ClassCastException
        // there.
        return findViewById(id);
    }
}
