package com.lanravo.fragment.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.api.UserApi;

import retrofit.client.Response;

/**
 * Forgotten login: takes a user name or e-mail, has the server send the password-reset e-mail, then
 * tells the host activity through {@link ResetPasswordListener}.
 */
public class ForgotLoginDialog extends FormDialog {

    public interface ResetPasswordListener {
        void resetPasswordRequestSent();
    }

    private Runnable mOnCancel;
    private EditText mLogin;

    public static ForgotLoginDialog newInstance() {
        return new ForgotLoginDialog();
    }

    /** Runs when the user cancels the dialog (not after a request is sent). */
    public void setOnCancelRunnable(Runnable onCancel) {
        mOnCancel = onCancel;
    }

    @Override
    protected int getTitleRes() {
        return R.string.dialog_forgot_login_title;
    }

    @Override
    protected void addFields() {
        mLogin = addField(R.string.dialog_forgot_login_hint, false);
    }

    @Override
    protected void submit() {
        // An empty entry marks the field and sends nothing.
        String login = required(mLogin);
        if (login == null) {
            return;
        }
        // Spaces around the entered login are dropped before it is sent.
        LanravoApplicationDelegate.getApiClient().user().requestPasswordReset(
                new UserApi.PasswordResetRequest(login.trim()),
                new Request<Response>(requireActivity()) {
                    @Override
                    void done(Response response) {
                        // A host that is not a ResetPasswordListener only sees the dialog close.
                        if (activity instanceof ResetPasswordListener) {
                            ((ResetPasswordListener) activity).resetPasswordRequestSent();
                        }
                    }
                });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Optional; nothing runs when it was never set.
        if (mOnCancel != null) {
            mOnCancel.run();
        }
    }
}
