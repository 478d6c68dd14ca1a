package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.model.User;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the analytics session and an in-memory record of the events tracked, each with the
 * default attributes (user, environment, device, location at session start). Analytics is an
 * outside service: nothing is sent off the device.
 */
public class CognitoTrackManagerImpl implements CognitoTrackManager {

    private static final String TAG = "CognitoTrackManager";
    // Older events are dropped so a long session does not grow the record without end.
    private static final int MAX_EVENTS = 200;

    /** One tracked event as recorded. */
    public static class TrackedEvent {
        public final String name;
        public final Map<String, Object> attributes;

        TrackedEvent(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private final LocationUtils mLocationUtils;
    private final PreferencesManager.LanravoManager mLanravoManager;
    private final PreferencesManager.UserManager mUserManager;
    private final DeviceUtils mDeviceUtils;
    private final List<TrackedEvent> mEvents = new ArrayList<>();
    private String mDeviceId;
    private boolean mInSession;
    private long mSessionStart;
    private String mSessionLocation;

    public CognitoTrackManagerImpl(Context context, LocationUtils locationUtils, PreferencesManager.LanravoManager lanravoManager,
                                   PreferencesManager.UserManager userManager, DeviceUtils deviceUtils) {
        mLocationUtils = locationUtils;
        mLanravoManager = lanravoManager;
        mUserManager = userManager;
        mDeviceUtils = deviceUtils;
    }

    @Override
    public synchronized void onResumeSession() {
        // A second resume keeps the first session's start time and location.
        if (mInSession) return;
        mInSession = true;
        mSessionStart = System.currentTimeMillis();
        // The location is read once per session, and every event until the pause carries it.
        mSessionLocation = mLocationUtils.getLastLocation();
        trackEvent("SESSION_START");
    }

    @Override
    public synchronized void onPauseSession() {
        if (!mInSession) return;
        // This is tracked before the session state is cleared, so it still carries the session's
        // location. For example, a session started at 1,000 ms and paused at 61,000 ms gives
        // duration_ms 60000.
        trackEvent("SESSION_STOP", null, Collections.singletonMap("duration_ms", System.currentTimeMillis() - mSessionStart));
        mInSession = false;
        mSessionLocation = null;
    }

    @Override
    public void trackEvent(String event) {
        trackEvent(event, null, null);
    }

    @Override
    public synchronized void trackEvent(String event, Map<String, ?> attributes, Map<String, ?> metrics) {
        Map<String, Object> allAttributes = defaultAttributes();
        // Caller attributes go in after the defaults, so a caller key such as "user_id" replaces
        // the default value.
        if (attributes != null) allAttributes.putAll(attributes);

        // When the record is full, the oldest event goes first: the 201st event removes the first,
        // and the size stays at 200. Metrics are logged but never recorded.
        if (mEvents.size() == MAX_EVENTS) mEvents.remove(0);
        mEvents.add(new TrackedEvent(event, allAttributes));
        ContraUtils.log(TAG, "d", String.format("Tracked %s %s %s", event, allAttributes, metrics));
    }

    /** The events recorded so far, oldest first. */
    public synchronized List<TrackedEvent> getTrackedEvents() {
        // This is a copy of the list, so callers can iterate it while events are tracked; the
        // events themselves are shared.
        return new ArrayList<>(mEvents);
    }

    private Map<String, Object> defaultAttributes() {
        // The device id may ask Play services, so it is read once.
        if (mDeviceId == null) mDeviceId = mDeviceUtils.getDeviceId();
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("device_id", mDeviceId);
        attributes.put("environment", mLanravoManager.getEnvironmentName());
        User user = mUserManager.getUser();
        // user_id appears only while a user is signed in.
        if (user != null) attributes.put("user_id", user.getId());
        if (mSessionLocation != null) attributes.put("location", mSessionLocation);
        return attributes;
    }
}
