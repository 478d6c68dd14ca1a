/*
 * Trophies screen for the current user: it sets the title and inflates the plain screen layout,
 * with no data of its own.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

/**
 * Trophies home of the current user: its title and a way back.
 */
public class TrophyHomeFragment extends BaseHomeFragment {

    /**
     * Uses the same title string as GeneralTrophiesFragment, so both trophies screens read alike.
     */
    @Override
    public String getTitle() {
        return getString(R.string.scr_trophies_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screen, container, false);
    }
}
