/*
 * Shows a replay screen's text: the match id and a comma-separated list of player ids, built from
 * the fragment arguments. The factories put the match, and optionally an explicit player list,
 * into the arguments, and onCreateView reads them back, preferring that list over the match's own
 * players. The title comes from getTitle, which BaseHomeFragment writes into the layout's title
 * view after the view is created.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Replay screen of a match: the match and its players, and a way back.
 */
public class WatchReplayFragment extends BaseHomeFragment {
    private static final String ARG_MATCH = "match";
    private static final String ARG_PLAYERS = "players";

    // fromPlow (opened from the post-match screen) does not change what this screen shows.
    public static WatchReplayFragment newInstance(Match match, boolean fromPlow) {
        WatchReplayFragment fragment = new WatchReplayFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_MATCH, match);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    public static WatchReplayFragment newInstance(ArrayList players, Match match, boolean fromPlow) {
        // Builds the plain instance first, then adds the player list to the same arguments bundle,
        // so both keys travel together.
        WatchReplayFragment fragment = newInstance(match, fromPlow);
        fragment.requireArguments().putParcelableArrayList(ARG_PLAYERS, (ArrayList<Player>) players);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.scr_replay_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_text, container, false);
        Match match = requireArguments().getParcelable(ARG_MATCH);
        if (match != null) {
            List<Player> players = requireArguments().getParcelableArrayList(ARG_PLAYERS);
            // With no list passed in, the match's own players are used; if those are null too, the
            // id list stays empty.
            if (players == null) {
                players = match.getPlayers();
            }
            StringBuilder ids = new StringBuilder();
            if (players != null) {
                for (Player player : players) {
                    // A separator goes before every id but the first, so ids 7 and 9 give "7, 9".
                    ids.append(ids.length() > 0 ? ", " : "").append(player.getId());
                }
            }
            TextView body = byId(view, R.id.screen_body);
            body.setText(getString(R.string.scr_replay_match, match.getId(), ids));
        }
        return view;
    }
}
