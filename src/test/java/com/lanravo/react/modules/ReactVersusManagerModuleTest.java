/*
 * Exercises the versus module through the JS-facing entry points, with home, the React context and
 * the module supplied by ModuleTest's setup. The join test builds the match and tournament maps JS
 * would send from a match the fake server creates. It then checks the stored pending match, the
 * emitted device events and the tutorial fragment. The location tests pass a Settled promise and
 * follow it through a denial, the settings detour and a grant, plus a request made after home has
 * finished.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.fragment.GameTutorialFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.LanravoPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ReactVersusManagerModule's match setup as the JS side calls it (playing the match on is
 * PlayMatchTest's), and its location request.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactVersusManagerModuleTest extends ModuleTest<ReactVersusManagerModule> {
    @Test
    public void joinSetsUpTheMatchAndShowsTheTournamentTutorialFirst() throws Exception {
        LanravoPreferences prefs = LanravoPreferences.instance(host.app);
        // The fake server creates a match for the current user. Its id, its matchmaker id and its
        // first player's id feed the maps below.
        JSONObject match = new JSONObject(host.server.createMatch(prefs.getCurrentUserId()));
        WritableMap matchInfo = Arguments.createMap();
        matchInfo.putString("id", match.getString("id"));
        matchInfo.putString("matchmaker_match_id", match.getString("matchmaker_match_id"));
        matchInfo.putString("sync_type", "CUSTOM_SERVER");
        WritableArray players = Arguments.createArray();
        JSONArray serverPlayers = match.getJSONArray("players");
        WritableMap player = Arguments.createMap();
        player.putString("id", serverPlayers.getJSONObject(0).getString("id"));
        // The single player entry pairs the server's first player id with the current user's id.
        player.putString("user_id", prefs.getCurrentUserId());
        players.pushMap(player);
        matchInfo.putArray("players", players);
        WritableMap tournament = Arguments.createMap();
        tournament.putString("id", "t-7");
        // A synchronous tournament with a tutorial image URL is the case in which the tutorial
        // fragment is shown before the game.
        tournament.putBoolean("synchronous", true);
        tournament.putString("tutorial_image_url", host.server.url() + "/images/tutorial.png");

        module.passControlToPublisherForJoin(tournament, matchInfo);
        // The join's effects run through the host's looper, so the host runs for 500 ms before
        // anything is checked.
        host.runFor(500);

        assertTrue(Lanravo.isMatchInProgress());
        // The pending match is stored as a pair, and its second item holds the match.
        assertEquals(match.getString("id"), prefs.getPendingMatch().second.getId());
        // The emitter's record is compared as one string, so only the presence of both event names
        // is checked, not their order or payloads.
        String events = String.valueOf(react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEmittedEvents());
        assertTrue(events.contains("DisconnectChat") && events.contains("DidConnectToMatch"));
        // The game's own tutorial comes first, once; the game waits for it.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("TUTORIAL_FRAGMENT") instanceof GameTutorialFragment);
        assertTrue(prefs.isGameTutorialViewed());
        // Home still being on top shows that no game screen has been started while the tutorial is
        // up.
        assertEquals(home, host.top());
    }

    @Test
    public void locationRequestRemembersADenialAndThenPointsToSettings() {
        WritableMap texts = Arguments.createMap();
        texts.putString("title", "Where are you?");
        Settled first = new Settled();
        // With no permission granted, the first request is rejected with "Location Permission
        // Denied" and the denial is recorded in preferences.
        module.startLocationManager(texts, first);
        assertTrue(host.runUntil(() -> first.value != null, 5000));
        assertEquals("Location Permission Denied", first.value);
        assertTrue(LanravoPreferences.instance(host.app).hasDeniedPermission(Manifest.permission.ACCESS_FINE_LOCATION));

        // Asked again, the player is sent to the app's settings; coming back without granting it
        // there rejects the promise.
        Settled again = new Settled();
        // Because a denial is recorded, this request shows an alert pointing to settings instead
        // of asking again.
        module.startLocationManager(texts, again);
        host.runFor(300);
        Dialog dialog = ((GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
        assertEquals(home.getString(R.string.go_to_location_permission_settings),
                ((TextView) dialog.findViewById(R.id.skz_error_text)).getText().toString());
        // Pressing OK starts the app-details settings screen for a result.
        dialog.findViewById(R.id.skz_error_button_ok).performClick();
        Intent settings = shadowOf(host.app).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        host.runFor(100);
        // The promise stays pending while the player is in settings.
        assertNull(again.value);
        // Leaving the app and coming back is what settles the promise. The permission is still
        // missing, so it is rejected.
        host.leaveApp();
        host.comeBack();
        assertEquals("Location Permission Denied", again.value);

        // Granted there, the next request resolves at once.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settled granted = new Settled();
        // With the permission granted, the promise resolves to true before startLocationManager
        // returns, since the check follows with no waiting.
        module.startLocationManager(Arguments.createMap(), granted);
        assertEquals(true, granted.value);
    }

    @Test
    public void locationAskedForWithNoScreenUpIsNotGranted() {
        // The player has closed home while the JS side still runs; nothing was granted.
        home.finish();
        // Running the looper lets home actually finish, so no screen remains to ask from.
        host.runFor(300);
        Settled answer = new Settled();
        module.startLocationManager(Arguments.createMap(), answer);
        // The rejection is checked with no waiting, so it comes before the call returns.
        assertEquals("Location Permission Denied", answer.value);
    }

    /** A JS promise: keeps what it resolved to, or the rejection message. */
    static class Settled implements Promise {
        /**
         * volatile, so a value set on another thread is visible to the test's polling.
         */
        volatile Object value;

        public void resolve(Object value) {
            this.value = value;
        }

        /**
         * Both reject forms keep only the message, so the tests compare message text and the code
         * is dropped.
         */
        public void reject(String code, String message) {
            value = message;
        }

        public void reject(String message) {
            value = message;
        }
    }
}
