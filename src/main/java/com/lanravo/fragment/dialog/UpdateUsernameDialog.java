/*
 * Sends a new user name as a user patch and, once the server accepts it, brings the local copies
 * in line: the stored user becomes the server's answer and the device account is renamed from the
 * old name. The optional listener then gets the trimmed name as entered.
 */
package com.lanravo.fragment.dialog;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Changes the signed-in user's user name; once the server accepts it, the stored user and the
 * account stored on the device are renamed and the {@link UpdateListener} is told.
 */
public class UpdateUsernameDialog extends FormDialog {

    public interface UpdateListener {
        void onUsernameUpdated(String newUsername);
    }

    private UpdateListener mListener;
    private EditText mUsername;

    public void setUpdateListener(UpdateListener listener) {
        mListener = listener;
    }

    @Override
    protected int getTitleRes() {
        return R.string.dialog_update_username_title;
    }

    @Override
    protected void addFields() {
        mUsername = addField(R.string.dialog_new_username_hint, false);
    }

    @Override
    protected void submit() {
        String entered = required(mUsername);
        if (entered == null) {
            return;
        }
        // Trimmed after the emptiness check, so "  ann " is sent as "ann".
        final String username = entered.trim();
        FragmentActivity activity = requireActivity();
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(activity);
        // Taken before the request, because done replaces the stored user and the old name is
        // needed to find the device account.
        final String oldUsername = prefs.getUser().getUsername();
        UserApi.UserPatch patch = new UserApi.UserPatch();
        patch.username = username;
        LanravoApplicationDelegate.getApiClient().user().updateUser(prefs.getUser().getId(), patch, new Request<User>(activity) {
            @Override
            void done(User updated) {
                prefs.updateUser(updated);
                AccountAuthController.getInstance(activity).updateUserName(oldUsername, username);
                // With no listener set there is no callback, but the local updates above still
                // happen.
                if (mListener != null) {
                    mListener.onUsernameUpdated(username);
                }
            }
        });
    }
}
