/*
 * Shows the stored user's Z balance, read once when the view is created.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Shoutouts screen: shoutouts are paid in Z, so it shows the user's Z balance and a way back.
 */
public class ShoutoutsFragment extends BaseHomeFragment {

    /**
     * Takes no arguments; calling the constructor directly gives the same fragment.
     */
    public static Fragment newInstance() {
        return new ShoutoutsFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.scr_shoutouts_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_text, container, false);
        User user = LanravoUserPreferences.instance(requireContext()).getUser();
        TextView body = byId(view, R.id.screen_body);
        // With no stored user the balance shows as 0, so the screen looks the same for a missing
        // user and an empty balance.
        body.setText(getString(R.string.scr_shoutouts_balance, user == null ? 0 : user.getZBalance()));
        return view;
    }
}
