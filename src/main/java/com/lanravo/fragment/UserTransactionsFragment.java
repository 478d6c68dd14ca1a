/*
 * Shows the stored user's cash, bonus, Z and ticketz balances in one formatted line, read once
 * when the view is created.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Account balance screen: the balances of the stored user.
 */
public class UserTransactionsFragment extends BaseHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.scr_transactions_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_text, container, false);
        User user = LanravoUserPreferences.instance(requireContext()).getUser();
        // With no stored user the body is left as the layout gives it, with no balances at all.
        if (user != null) {
            // A user without ticketz info shows 0 ticketz; the other three balances are passed
            // exactly as the user object returns them.
            long ticketz = user.getTicketzInfo() == null ? 0 : user.getTicketzInfo().getBalance();
            TextView body = byId(view, R.id.screen_body);
            body.setText(getString(R.string.scr_transactions_balances,
                    user.getCashBalance(), user.getBonusBalance(), user.getZBalance(), ticketz));
        }
        return view;
    }
}
