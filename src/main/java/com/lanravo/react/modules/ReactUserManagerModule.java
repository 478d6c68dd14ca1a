/*
 * Exposes the signed-in user to JavaScript: it returns the stored user id, keeps the username in
 * step across the account controller and the cached User, reads the stored credential, forwards
 * analytics events to the tracking classes and starts avatar uploads. User data comes from the
 * preferences singletons, which are fetched afresh on each call rather than held in fields.
 * Callback methods pass an error first and a result second, except in trackEvent-style methods,
 * which return nothing to JavaScript.
 */
package com.lanravo.react.modules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.UploadAvatarTarget;

import java.util.HashMap;
import java.util.Map;

@ReactModule(name = ReactUserManagerModule.REACT_CLASS)
public class ReactUserManagerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "SKZReactUserManager";

    private UploadAvatarTarget uploadAvatarTarget;

    public ReactUserManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    @Override
    public Map<String, Object> getConstants() {
        // JavaScript sees these under Event, so it can send the same event names and values that
        // TrackManager defines.
        final Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(TrackManager.SKZ_KOCHAVA_EVENT_NAME_DEPOSIT, TrackManager.SKZ_KOCHAVA_EVENT_DEPOSIT);
        eventValues.put(TrackManager.SKZ_KOCHAVA_EVENT_NAME_VIRTUAL_PURCHASE, TrackManager.SKZ_KOCHAVA_EVENT_VIRTUAL_PURCHASE);
        eventValues.put(TrackManager.SKZ_KOCHAVA_EVENT_NAME_IDENTITY_USERID, TrackManager.SKZ_KOCHAVA_IDENTITY_USERID);
        eventValues.put(TrackManager.SKZ_KOCHAVA_EVENT_NAME_LEVELS_ADD_NEW_GAME, TrackManager.SKZ_KOCHAVA_EVENT_LEVELS_ADD_NEW_GAME);

        final Map<String, Object> constants = new HashMap<>();
        constants.put("Event", eventValues);
        return constants;
    }

    @ReactMethod
    public void getUserId(Callback callback) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getReactApplicationContext());
        // The null first argument is the error slot of the callback, so the user id arrives
        // second.
        callback.invoke(null, lanravoPreferences.getCurrentUserId());
    }

    @ReactMethod
    public void getUserIdentifier(Promise promise) {
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getReactApplicationContext());
        promise.resolve(lanravoPreferences.getCurrentUserId());
    }

    @ReactMethod
    public void updateStoredUsername(String oldUsername, String newUsername) {
        // The account controller is updated first, while oldUsername still identifies the stored
        // account. Then the cached User is changed and written back, so later getUserPass calls
        // look up the credential under the new name.
        AccountAuthController.getInstance(getReactApplicationContext()).updateUserName(oldUsername, newUsername);
        User user = LanravoUserPreferences.instance(getReactApplicationContext()).getUser();
        user.setUsername(newUsername);
        LanravoUserPreferences.instance(getReactApplicationContext()).updateUser(user);
    }

    @ReactMethod
    public void getUserPass(Callback callback) {
        // The credential is looked up by the username of the cached User, so it depends on
        // updateStoredUsername having kept both stores in step.
        User user = LanravoUserPreferences.instance(getReactApplicationContext()).getUser();
        String username = user.getUsername();
        String userCred = AccountAuthController.getInstance(getReactApplicationContext()).getUserCredential(username);
        if (userCred == null) {
            // The error is a fixed message string in the first slot, and the result slot is null.
            callback.invoke("Could not get password", null);
        } else {
            callback.invoke(null, userCred);
        }
    }

    @ReactMethod
    public void trackEventForUser(String eventName, ReadableMap eventCustomAttributes, ReadableMap eventCustomMetrics) {
        ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("trackEventForUser: %s", eventName));
        HashMap<String, Object> customAttributesMap = new HashMap<>();
        HashMap<String, Object> customMetricsMap = new HashMap<>();

        // A null map from JavaScript is replaced by an empty HashMap, so trackEvent always gets
        // two non-null maps.
        if (eventCustomAttributes != null) {
            customAttributesMap = eventCustomAttributes.toHashMap();
        }
        if (eventCustomMetrics != null) {
            customMetricsMap = eventCustomMetrics.toHashMap();
        }
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent(eventName, customAttributesMap, customMetricsMap);

    }

    @ReactMethod
    public void trackEvent(String eventName, String eventValue) {
        TrackManager.sendEvent(eventName, eventValue);
    }

    @ReactMethod
    public void updateDefaultAnalyticsAttributes(ReadableMap customAttributes) {
        ContraUtils.log(this.getClass().getSimpleName(), "d", "updateDefaultAnalyticsAttributes");

    }

    @ReactMethod
    public void updateDefaultAnalyticsMetrics(ReadableMap customMetrics) {
        ContraUtils.log(this.getClass().getSimpleName(), "d", "updateDefaultAnalyticsMetrics");

    }

    @ReactMethod
    public static void sendIdentityLinkEvent(String customId) {
        // This is the same as sendIdentityLinkEventWithLogin with isImpression set to false.
        TrackManager.sendIdentityLinkEvent(customId, false);
    }

    @ReactMethod
    public static void sendIdentityLinkEventWithLogin(String customId, boolean isImpression) {
        TrackManager.sendIdentityLinkEvent(customId, isImpression);
    }

    @ReactMethod
    public void uploadAvatar(String imagePath, String fileName, Callback callback) {
        // Each call builds a new target with the current user id and the user API, replacing the
        // reference to any previous one. The target receives the callback, so the result reaches
        // JavaScript from inside the upload.
        uploadAvatarTarget = new UploadAvatarTarget(imagePath,
                fileName,
                LanravoPreferences.instance(getReactApplicationContext()).getCurrentUserId(),
                LanravoApplicationDelegate.getApiClient().user(),
                callback,
                getReactApplicationContext());
        uploadAvatarTarget.uploadAvatar();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
