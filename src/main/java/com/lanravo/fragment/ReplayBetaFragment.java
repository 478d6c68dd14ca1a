/*
 * Shows in one line whether the replay beta is on and the device's stored recording setting. Both
 * values are read from LanravoPreferences when the view is created and are not refreshed
 * afterwards.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.ReplaySettings;
import com.lanravo.storage.LanravoPreferences;

/**
 * Replay beta screen: whether the server has the replay beta on and the device's stored
 * recording setting.
 */
public class ReplayBetaFragment extends BaseHomeFragment {

    @Override
    public String getTitle() {
        return getString(R.string.scr_replay_beta_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_text, container, false);
        LanravoPreferences prefs = LanravoPreferences.instance(requireContext());
        ReplaySettings settings = prefs.getReplaySettings();
        // Missing replay settings count as off, so the screen still shows a status when none are
        // stored.
        boolean betaOn = settings != null && settings.getBetaEnabled();
        TextView body = byId(view, R.id.screen_body);
        // The recording setting is passed as stored and is formatted by the scr_replay_beta_status
        // string next to the on or off word.
        body.setText(getString(R.string.scr_replay_beta_status,
                getString(betaOn ? R.string.scr_on : R.string.scr_off), prefs.getReplayRecordingSetting()));
        return view;
    }
}
