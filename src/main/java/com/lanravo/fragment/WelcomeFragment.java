package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.LanravoConstants;

/**
 * Welcome screen of WelcomeActivity: play on with the guest user made at start-up, or sign in to
 * an existing account.
 */
public class WelcomeFragment extends BaseLanravoFragment {

    public static Fragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The guest user can only be found when WelcomeActivity hosts this screen. In any other
        // host the name line is left as the layout sets it.
        User user = getActivity() instanceof WelcomeActivity ? ((WelcomeActivity) getActivity()).mUser : null;
        TextView userText = byId(view, R.id.welcome_user);
        // A user without a user name also leaves the line as the layout sets it.
        if (user != null && user.getUsername() != null) {
            userText.setText(getString(R.string.scr_welcome_user, user.getUsername()));
        }
        byIdWithClick(view, R.id.welcome_play, v -> play());
        // Shown through the parent manager, so the sign-in screen belongs to the host activity
        // rather than to this fragment.
        byIdWithClick(view, R.id.welcome_sign_in, v -> SignInFragment.show(getParentFragmentManager()));
        return view;
    }

    /**
     * Goes home as the guest. Clearing the first-launch flag keeps the next launch from showing
     * this screen again; the first-time tutorials stay on, unlike after a sign-in.
     */
    private void play() {
        FragmentActivity activity = requireActivity();
        LanravoUserPreferences.instance(activity).setFirstLaunch(false);
        // The same extras as the loading screen's launch of home.
        activity.startActivity(new Intent(activity, HomeActivity.class).putExtra(LanravoConstants.SHOULD_CHECK_WELCOME_BACK, true));
        // Finishing the welcome activity keeps back from returning here from home.
        activity.finish();
    }
}
