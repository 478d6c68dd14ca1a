package com.lanravo.sso.LanravoAccount;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanravo.R;

import java.util.List;

/** Account chooser: a list of the accounts stored on the device. */
public class LanravoAccountPicker
{

    public interface AccountPickerHandler
    {
        /** The chosen account, or null when the picker closed with no choice. */
        void completion(LanravoAccount account);
    }

    public static void displayAccountPicker(Activity activity, final AccountPickerHandler handler)
    {
        // The list is read once when the dialog opens, and the index the dialog reports refers to
        // this same list.
        final List<LanravoAccount> accounts = LanravoAccountManager.getInstance(activity.getApplicationContext()).getAccounts();
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = accounts.get(i).getName();
        }
        // With no stored accounts only the title and Cancel show. Picking an item dismisses
        // without cancelling, so completion runs exactly once.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.account_picker_title)
                .setItems(names, (dialog, which) -> handler.completion(accounts.get(which)))
                // Cancel, Back and a tap outside all cancel, which reports no choice.
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> handler.completion(null))
                .show();
    }
}
