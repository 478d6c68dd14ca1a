/*
 * Shows the trophies title and, when a user id came in the ".userID" argument, a line naming that
 * user; otherwise the body stays as the layout inflates it.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

/**
 * Trophies of one user, whose id comes in the ".userID" argument: the title, the user and a way
 * back.
 */
public class GeneralTrophiesFragment extends BaseHomeFragment {
    /**
     * The key includes the leading dot, so callers must put the id under this exact string.
     */
    private static final String USER_ID = ".userID";

    @Override
    public String getTitle() {
        return getString(R.string.scr_trophies_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_text, container, false);
        String userId = getArguments() == null ? null : getArguments().getString(USER_ID);
        // Missing arguments or a missing key leave the body unchanged rather than showing an empty
        // name.
        if (userId != null) {
            TextView body = byId(view, R.id.screen_body);
            body.setText(getString(R.string.scr_trophies_user, userId));
        }
        return view;
    }
}
