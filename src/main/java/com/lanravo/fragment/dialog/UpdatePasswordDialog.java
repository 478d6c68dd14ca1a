/*
 * Validates a three-field password form and sends the change as a user patch holding the old and
 * new passwords. Requests go through FormDialog.Request: a spinner shows until the answer, success
 * runs done and then closes the form, and failure leaves it open with the server's error. A
 * mismatch between the new password and its confirmation is caught locally and sends nothing.
 */
package com.lanravo.fragment.dialog;

import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Changes the signed-in user's password (current, new and confirmation); once the server accepts it,
 * the account stored on the device gets the new password too.
 */
public class UpdatePasswordDialog extends FormDialog {
    private EditText mCurrent;
    private EditText mNew;
    private EditText mConfirm;

    @Override
    protected int getTitleRes() {
        return R.string.dialog_update_password_title;
    }

    @Override
    protected void addFields() {
        mCurrent = addField(R.string.dialog_current_password_hint, true);
        mNew = addField(R.string.dialog_new_password_hint, true);
        mConfirm = addField(R.string.dialog_confirm_password_hint, true);
    }

    @Override
    protected void submit() {
        // All three checks run before the test below, so every empty field gets its error mark at
        // once, not just the first.
        String current = required(mCurrent);
        String password = required(mNew);
        String confirm = required(mConfirm);
        if (current == null || password == null || confirm == null) {
            return;
        }
        FragmentActivity activity = requireActivity();
        if (!password.equals(confirm)) {
            // Passed as text: GeneralAlertDialog tags its view when it shows this very message.
            GeneralAlertDialog.newInstance(getString(R.string.skz_passwords_do_not_match))
                    .show(activity.getSupportFragmentManager());
            return;
        }
        // Read before the request; done uses this user's name to find the stored device account
        // whose password changes.
        final User user = LanravoUserPreferences.instance(activity).getUser();
        UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.password = password;
        patch.old_password = current;
        LanravoApplicationDelegate.getApiClient().user().updateUser(user.getId(), patch, new Request<User>(activity) {
            @Override
            void done(User updated) {
                AccountAuthController.getInstance(activity).updateAccountPassword(user.getUsername(), password);
                Toast.makeText(activity, R.string.dialog_password_updated, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
