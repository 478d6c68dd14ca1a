/*
 * Reads a user name and password, signs in through LoginUtil and, on success, relaunches Home. The
 * forgot-login dialog is reachable both from a link and from the HTTP error dialog. show puts a
 * new instance in contents_container under TAG and on the back stack. signIn skips empty input,
 * shows a progress modal and passes a LanravoCallback: success launches Home, and failure picks
 * between a generic alert and a sign-in error dialog.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.util.LoginUtil;

import retrofit.LanravoError;
import retrofit.RetrofitError;

/**
 * Manual sign-in with user name (or e-mail) and password, in WelcomeActivity or over the home
 * screen. A signed-in user replaces the current one and Home starts afresh.
 */
public class SignInFragment extends BaseHomeFragment {
    // WelcomeActivity.onBackPressed looks this tag up.
    private static final String TAG = "SKZ_SIGN_IN_FRAGMENT";

    /**
     * Set in onCreateView and read only when the sign-in button is pressed.
     */
    private EditText mUsername;
    private EditText mPassword;

    public static void show(FragmentManager fragmentManager) {
        // commitAllowingStateLoss lets this run after the activity has saved its state; the
        // transaction is then lost if the activity is restored.
        fragmentManager.beginTransaction()
                .replace(R.id.contents_container, new SignInFragment(), TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public String getTitle() {
        return getString(R.string.scr_sign_in_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        mUsername = byId(view, R.id.sign_in_username);
        mPassword = byId(view, R.id.sign_in_password);
        byIdWithClick(view, R.id.sign_in_button, v -> signIn());
        byIdWithClick(view, R.id.sign_in_forgot, v -> showForgotLogin());
        return view;
    }

    private void signIn() {
        // The name is trimmed but the password is not, so spaces in a password are kept as typed.
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            return;
        }
        // The activity is captured now because the callback may run after the fragment has
        // detached, when requireActivity would throw.
        final FragmentActivity activity = requireActivity();
        showProgressModal();
        LoginUtil.getInstance(activity).loginWithAnonymousArchival(username, password, activity, true, true,
                new LanravoCallback<Activity>(activity, false, false) {
                    @Override
                    public void success(Activity result) {
                        hideProgressModal();
                        // Success uses the captured activity and does not check isAdded, so Home
                        // is launched even if this screen has already gone.
                        LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
                    }

                    @Override
                    public void failure(LanravoError error) {
                        hideProgressModal();
                        // A null error comes from LoginUtil.login, which has already shown its toast.
                        if (error != null && isAdded()) {
                            showError(error);
                        }
                    }
                });
    }

    private void showError(LanravoError error) {
        // Any non-HTTP failure gets the generic alert; only an HTTP response leads to the dialog
        // that offers the forgot-login route.
        if (error.getKind() != RetrofitError.Kind.HTTP) {
            LoginUtil.getAlertDialog(requireActivity(), getString(R.string.skz_uh_oh_general_error_message)).show();
            return;
        }
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.skz_sign_in_error_title)
                .setMessage(R.string.skz_sign_in_error_prompt)
                .setNegativeButton(R.string.skz_sign_in_error_forget, (dialog, which) -> showForgotLogin())
                .setPositiveButton(R.string.skz_sign_in_okay, null)
                .show();
    }

    private void showForgotLogin() {
        // The dialog is shown on the parent manager, the same one that holds this fragment.
        ForgotLoginDialog.newInstance().show(getParentFragmentManager(), "forgot_login_dialog");
    }
}
