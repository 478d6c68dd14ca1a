/*
 * Shows the stored user's e-mail and whether it is verified, prefills the input with it, and sends
 * the entered address to the server as the user's new e-mail. showStatus builds the status line
 * from a User. send validates the address and calls updateUserEmail with the stored user's id. On
 * success it stores the returned user, tells the React side through LanravoModule, and redraws the
 * status from that user. A progress modal covers the request.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * E-mail verification screen: shows the stored user's e-mail and whether it is verified, and
 * sends an entered (or confirmed) address, for which the server mails a verification link.
 */
public class VerifyEmailDialog extends BaseHomeFragment {
    /**
     * Both views are set in onCreateView before showStatus runs, since showStatus writes to
     * mStatus.
     */
    private TextView mStatus;
    private EditText mEmail;

    @Override
    public String getTitle() {
        return getString(R.string.scr_verify_email_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_email, container, false);
        mStatus = byId(view, R.id.verify_email_status);
        mEmail = byId(view, R.id.verify_email_input);
        User user = LanravoUserPreferences.instance(requireContext()).getUser();
        showStatus(user);
        // A null e-mail leaves the input empty; an empty one is copied as it is.
        if (user != null && user.getEmail() != null) {
            mEmail.setText(user.getEmail());
        }
        byIdWithClick(view, R.id.verify_email_send, v -> send());
        return view;
    }

    private void showStatus(User user) {
        // A missing user, a null e-mail and an empty e-mail all show the same "none" text.
        if (user == null || user.getEmail() == null || user.getEmail().isEmpty()) {
            mStatus.setText(R.string.scr_verify_email_none);
        } else {
            mStatus.setText(getString(user.isEmailVerified() ? R.string.scr_verify_email_verified
                    : R.string.scr_verify_email_unverified, user.getEmail()));
        }
    }

    private void send() {
        final String email = mEmail.getText().toString().trim();
        // The application context keeps the preferences that the callback writes to independent of
        // this fragment staying attached.
        final LanravoUserPreferences prefs = LanravoUserPreferences.instance(requireContext().getApplicationContext());
        User user = prefs.getUser();
        // The format is checked before the user, so a bad address gets a toast even when no user
        // is stored; with no user, a valid address is dropped silently.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.scr_verify_email_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (user == null) {
            return;
        }
        showProgressModal();
        LanravoApplicationDelegate.getApiClient().user().updateUserEmail(user.getId(), User.updateEmail(email),
                new Callback<User>() {
                    @Override
                    public void success(User updated, Response response) {
                        hideProgressModal();
                        // The user is stored and pushed to React before the isAdded check, so a
                        // reply that arrives after the screen has closed still updates the stored
                        // user.
                        prefs.updateUser(updated);
                        LanravoModule.updateUser();
                        if (!isAdded()) {
                            return;
                        }
                        showStatus(updated);
                        // The toast names the address as typed, captured in email when send
                        // started, not the one in the returned user.
                        Toast.makeText(getActivity(), getString(R.string.scr_verify_email_sent, email), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the stored user is left unchanged and the typed address stays
                        // in the input for another try.
                        hideProgressModal();
                        if (isAdded()) {
                            Toast.makeText(getActivity(), R.string.scr_request_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
