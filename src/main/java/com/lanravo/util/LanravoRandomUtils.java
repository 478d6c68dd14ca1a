package com.lanravo.util;

import com.lanravo.model.Match;

import java.util.Objects;
import java.util.Random;

/**
 * The random generator of the match being joined, seeded from the match id so that every player
 * of a match draws the same sequence.
 */
public class LanravoRandomUtils extends Random {
    private static LanravoRandomUtils sInstance;

    private final String mMatchId;

    private LanravoRandomUtils(String matchId) {
        // String.hashCode is fixed by the Java specification, so an id seeds the same sequence on
        // every device. A null id seeds 0.
        super(matchId != null ? matchId.hashCode() : 0);
        mMatchId = matchId;
    }

    /**
     * Seeds a new generator for a new match; the same match keeps its generator and position.
     */
    public static synchronized LanravoRandomUtils getInstance(Match match) {
        // A null match returns the current generator unchanged, which is null before any match.
        if (match != null && (sInstance == null || !Objects.equals(sInstance.mMatchId, match.getId()))) {
            sInstance = new LanravoRandomUtils(match.getId());
        }
        return sInstance;
    }
}
