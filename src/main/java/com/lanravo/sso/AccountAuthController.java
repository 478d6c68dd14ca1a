package com.lanravo.sso;

import android.app.Activity;
import android.content.Context;

import com.lanravo.model.User;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.List;

/**
 * The device's single sign-on store: the accounts signed in here and their passwords, kept encrypted
 * by {@link LanravoAccountManager}. A password set for an account not stored yet waits as the
 * pending account until the user saves that account ({@link #commitPendingAccount}).
 */
public class AccountAuthController {
    /**
     * One instance per process, holding the application context so that no activity is kept.
     */
    private static AccountAuthController instance;

    private final Context mContext;
    private LanravoAccountManager mAccounts;
    private String mPendingPassword;

    public static AccountAuthController getInstance(Context context) {
        return getInstance(context, false);
    }

    /**
     * @param reload re-read the stored accounts now (their count is otherwise the one last read)
     * @return null only before the first call with a context
     */
    public static AccountAuthController getInstance(Context context, boolean reload) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            instance = new AccountAuthController(context.getApplicationContext());
        } else if (reload) {
            // The count and list come from whichever manager was fetched last, so they do not
            // change without reload.
            instance.mAccounts = LanravoAccountManager.getInstance(instance.mContext);
        }
        return instance;
    }

    private AccountAuthController(Context context) {
        mContext = context;
        mAccounts = LanravoAccountManager.getInstance(context);
    }

    public int getAccountCount() {
        return mAccounts.getAccountCount();
    }

    public List<LanravoAccount> getLanravoAccounts() {
        return mAccounts.getAccounts();
    }

    /** The stored password of the account, or null. */
    public String getUserCredential(String accountName) {
        // A null name finds nothing, and null is returned.
        LanravoAccount account = accountName == null ? null : mAccounts.getAccountForName(accountName);
        return account == null ? null : mAccounts.getPassword(account);
    }

    public void addAccount(User user, String password) {
        // This goes through store, so a stored account of the same name gets the new password
        // instead of a second entry.
        store(user.getUsername(), user.getId(), password);
    }

    public void updateAccountPassword(String userName, String password) {
        LanravoAccount account = userName == null ? null : mAccounts.getAccountForName(userName);
        if (account != null) {
            mAccounts.setPassword(account, password);
        } else {
            // Kept in memory only, until commitPendingAccount stores it or clearPendingAccount
            // drops it. A second call replaces the first.
            mPendingPassword = password;
        }
    }

    public void updateUserName(String oldName, String newName) {
        if (oldName != null) {
            mAccounts.renameAccount(mAccounts.getAccountForName(oldName), newName);
        }
    }

    /** Stores the signed-in user's account under userName with the pending password, if one waits. */
    public void commitPendingAccount(String userName, String email, Activity activity) {
        // Only the user name is stored: accounts are picked and signed in by name.
        User user = LanravoUserPreferences.instance(activity).getUser();
        // Without a signed-in user the password stays pending. It is cleared only once it has been
        // stored.
        if (mPendingPassword != null && user != null) {
            store(userName, user.getId(), mPendingPassword);
            mPendingPassword = null;
        }
    }

    public void clearPendingAccount(Activity activity) {
        // Only the waiting password is dropped; stored accounts are untouched.
        mPendingPassword = null;
    }

    /** Adds the account, or gives the stored one of that name the new password. */
    private void store(String userName, String userId, String password) {
        // Without a name there is nothing to key the account by, so nothing is stored.
        if (userName == null) {
            return;
        }
        // addAccount returning false means the name is already stored, and that account then takes
        // the new password.
        if (!mAccounts.addAccount(mAccounts.createAccount(userName, userId, mContext), password)) {
            mAccounts.setPassword(mAccounts.getAccountForName(userName), password);
        }
    }
}
