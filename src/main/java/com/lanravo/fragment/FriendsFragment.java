package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

/**
 * Friends screen (also the target of friend-invite links); the SDK holds no friend data, so it
 * shows its title and a way back.
 */
public class FriendsFragment extends BaseHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.scr_friends_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This shares the generic fragment_screen layout and binds nothing, so what the screen
        // shows comes from getTitle.
        return inflater.inflate(R.layout.fragment_screen, container, false);
    }
}
