package com.lanravo.tracking;

import com.lanravo.activity.home.HomeActivity;

import java.util.Map;

/**
 * Analytics events, tracked within the session that HomeActivity's lifecycle opens and closes.
 */
public interface CognitoTrackManager extends HomeActivity.CognitoLifecycleOwner {

    /**
     * Same as the three-argument form, with no attributes and no metrics.
     */
    void trackEvent(String event);

    /** Metrics may be null. */
    void trackEvent(String event, Map<String, ?> attributes, Map<String, ?> metrics);
}
