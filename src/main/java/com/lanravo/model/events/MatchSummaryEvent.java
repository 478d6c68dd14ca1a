package com.lanravo.model.events;

import com.lanravo.model.Match;

import java.util.List;

/**
 * Bus event with the "welcome back" summary: the finished matches and the prizes won in them.
 */
public class MatchSummaryEvent {

    /**
     * Cash is a fractional amount. Z and Ticketz are whole counts.
     */
    public double totalCash;
    public int totalZ;
    public int totalTicketz;
    public List<Match> matches;
}
