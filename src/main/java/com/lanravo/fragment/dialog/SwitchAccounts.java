/*
 * Builds a picker from the device's stored accounts and, when one is picked, signs in with that
 * account's stored credential. The spinner shown before the login is closed through the same
 * activity's fragment manager on both outcomes. On success the JS side is told of the logout and
 * Home is relaunched.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.util.LoginUtil;

import java.util.List;

/**
 * Lists the accounts stored on the device; picking one signs in with its stored password and
 * restarts Home as that user.
 */
public class SwitchAccounts extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = requireActivity();
        List<LanravoAccount> accounts = AccountAuthController.getInstance(activity).getLanravoAccounts();
        // names keeps the order of accounts, so the index a tap reports picks the matching name.
        final String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_switch_accounts_title)
                .setNegativeButton(android.R.string.cancel, null);
        // With no stored accounts the dialog shows a message and only the cancel button.
        if (names.length == 0) {
            builder.setMessage(R.string.dialog_switch_accounts_none);
        } else {
            builder.setItems(names, (dialog, which) -> switchTo(activity, names[which]));
        }
        return builder.create();
    }

    /**
     * Works only from the activity, not the fragment, since tapping an item closes this dialog
     * before the login answers.
     */
    private static void switchTo(final FragmentActivity activity, String name) {
        final FragmentManager manager = activity.getSupportFragmentManager();
        String password = AccountAuthController.getInstance(activity).getUserCredential(name);
        ProgressModalDialog.show(manager);
        // Failures are reported by LoginUtil itself.
        LoginUtil.getInstance(activity).login(name, password, () -> {
            // Dismissed through the captured manager, so a spinner shown since then through
            // another manager stays up.
            ProgressModalDialog.dismiss(manager);
            // As the React Native switch does: the JS side drops the old user before Home restarts.
            LanravoModule.sendUserLogOutEvent();
            LanravoModule.disconnectChat();
            LanravoModule.sendUserLogOutCancelSyncMatchmaking();
            LoginUtil.launchHomeAfterSignInNoFtue(activity, true, true, false);
        }, () -> ProgressModalDialog.dismiss(manager), true, false);
    }
}
