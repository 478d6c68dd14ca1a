package com.lanravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.model.Match;
import com.lanravo.model.ReplaySettings;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboClient;
import com.lanravo.util.LanravoTerminateService;
import com.lanravo.util.ReplayUtil;
import com.lanravo.util.ReportScoreManager;

import net.majorkernelpanic.streaming.rtsp.RtspClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Job 7, playing a match: the JS side passes control for a match, the game plays it and reports
 * its score, the score reaches the server and home shows the results; a server-synced match and a
 * recorded one; then aborts and pending matches.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMatchTest {
    @Rule
    public final Host host = new Host();
    /**
     * Set by join and read by server(); before any join the request path would hold the text
     * "null".
     */
    private String userId;

    @Test
    public void playsAMatchAndShowsTheResults() {
        HomeActivity home = host.launchToHome();
        String matchId = join("t-1", null);

        // First match: the game tutorial comes first, and closing it hands control to the game.
        startGameFromTutorial(home);
        // The results are shown on a new HomeActivity instance, so the wait needs a home other
        // than the first one as well as the emitted event.
        assertTrue("no results screen", host.runUntil(() -> host.top() instanceof HomeActivity && host.top() != home
                && resultsEmitted(matchId), 15000));

        // server() drops JSON nulls from the entry, so only fields the server has filled in are
        // present.
        JsonObject player = server(matchId);
        assertEquals("FINISHED", player.get("state").getAsString());
        assertEquals(ExampleGameActivity.SCORE, player.get("score").getAsBigDecimal());
        HomeActivity results = (HomeActivity) host.top();
        // The results screen is started with the match it shows and a type extra, both checked
        // against what was passed in.
        assertEquals(123, results.getIntent().getIntExtra("plow_type", 0));
        assertEquals(matchId, ((Match) results.getIntent().getParcelableExtra("plow_match")).getId());
        // The first child of react_container is the ReactRootView, whose app properties are the
        // launch options given to the JS side.
        Bundle launchOptions = ((ReactRootView) ((ViewGroup) results.findViewById(R.id.react_container)).getChildAt(0)).getAppProperties();
        assertTrue(launchOptions.getBoolean("didSubmitScore"));
        assertTrue(launchOptions.getBoolean("suspendedHomeScreenState"));
        // join was asked for no recording, and Host clears this static before each test, so a
        // non-null handler would mean ReplayUtil started anyway.
        assertNull("a replay was recorded", replay("mHandler"));
    }

    @Test
    public void serverSyncedMatchStartsWhenTheClientJoinsAndReportsWhenTheServerEndsIt() {
        host.launchToHome();
        // No tutorial: the real-time client joins, the game plays, and the match server ends it.
        String matchId = join("t-1", null, "LANRAVO_SERVER", false);
        assertTrue("no results screen", host.runUntil(() -> resultsEmitted(matchId), 15000));
        assertEquals(ExampleGameActivity.SCORE, server(matchId).get("score").getAsBigDecimal());
        assertTrue(host.top() instanceof HomeActivity);
        // The real-time client must have disconnected once the server ended the match.
        assertFalse(YojimboClient.isConnected());
    }

    @Test
    public void matchThatAsksForARecordingIsStreamedUntilItEnds() throws Exception {
        HomeActivity home = host.launchToHome();
        // The player accepts the screen-capture prompt.
        MediaProjectionManager projection = (MediaProjectionManager) home.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Host answers a for-result intent to another app with RESULT_OK only when its flattened
        // component is in granted, so this accepts the screen-capture prompt.
        host.granted.add(projection.createScreenCaptureIntent().getComponent().flattenToString());
        String matchId = join("t-1", null, null, true);
        startGameFromTutorial(home);
        // Once the player accepts, the replay starts on its own thread; the game is handed the
        // match on the main looper, which does not run meanwhile.
        assertTrue(host.runUntil(() -> LanravoContext.getReplayResultCode() == Activity.RESULT_OK, 10000));
        RtspClient stream = null;
        // Polls every 10 ms for up to 5 s until ReplayUtil holds a client whose streaming flag is
        // set; the flag is read only once a client exists.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && (stream == null || !(boolean) field(stream, "mStreaming")); Thread.sleep(10)) {
            stream = (RtspClient) replay("mClient");
        }
        assertNotNull("no stream", stream);
        ReplaySettings settings = LanravoPreferences.instance(host.app).getReplaySettings();
        assertEquals(settings.getHost(), field(stream, "mHost"));
        assertEquals(Integer.parseInt(settings.getPort()), field(stream, "mPort"));
        // The stream path is the replay application name followed by the id of the player's entry,
        // e.g. "/app/42".
        assertEquals("/" + settings.getApplicationName() + "/" + server(matchId).get("id").getAsString(), field(stream, "mPath"));
        assertEquals(true, field(stream, "mStreaming"));

        assertTrue(host.runUntil(() -> resultsEmitted(matchId), 15000));
        // The same client stops streaming once the match results have reached the JS side.
        assertEquals(false, field(stream, "mStreaming"));
    }

    @Test
    public void matchWhoseRecordingCannotStartIsPlayedToTheEnd() {
        HomeActivity home = host.launchToHome();
        MediaProjectionManager projection = (MediaProjectionManager) home.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        host.granted.add(projection.createScreenCaptureIntent().getComponent().flattenToString());
        // The stored replay server's port is not a number.
        LanravoPreferences prefs = LanravoPreferences.instance(host.app);
        // The replay settings arrive from the server after launch, so the test waits for them
        // before changing the port.
        assertTrue(host.runUntil(() -> prefs.getReplaySettings() != null, 5000));
        JsonObject settings = Lanravo.GSON.toJsonTree(prefs.getReplaySettings()).getAsJsonObject();
        // Round-tripping through Gson's tree keeps every other setting unchanged while the port
        // becomes text that Integer.parseInt would reject.
        settings.addProperty("port", "rtsp");
        prefs.updateReplaySettings(Lanravo.GSON.fromJson(settings, ReplaySettings.class));
        String matchId = join("t-1", null, null, true);
        startGameFromTutorial(home);

        assertTrue(host.runUntil(() -> resultsEmitted(matchId), 15000));
        assertEquals(ExampleGameActivity.SCORE, server(matchId).get("score").getAsBigDecimal());
        // The failure stays on the replay thread, which lives on (on a device, one escaping it ends the app).
        assertTrue(((Handler) replay("mHandler")).getLooper().getThread().isAlive());
    }

    @Test
    public void abortedMatchReachesTheServerWithItsAbortState() {
        HomeActivity home = host.launchToHome();
        // Each match waits behind a tutorial, so the game has not started when it quits: a null score.
        String quit = join("t-1", null);
        // quit reports a null score, which the SDK turns into an abort.
        quit(home, quit);
        assertEquals("ABORTED", server(quit).get("state").getAsString());
        assertEquals("INTENTIONAL_ABORT", server(quit).get("abort_state").getAsString());

        String left = join("t-2", host.server.url() + "/images/tutorial.png");
        // Host gives the process owner a new registry before each test, so these events reach only
        // the observers registered in this test.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The app goes to the background mid-match and comes back.
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        quit(home, left);
        assertEquals("ABORTED", server(left).get("state").getAsString());
        // A match that went to the background and was then quit is reported with the BACKGROUNDED
        // abort state rather than an intentional one.
        assertEquals("BACKGROUNDED", server(left).get("abort_state").getAsString());
    }

    @Test
    public void failedReportIsSentAgainOnRetry() throws Exception {
        HomeActivity home = host.launchToHome();
        String matchId = join("t-1", null);
        // The server goes down before the tutorial closes, so the score report after the game
        // fails.
        setServerDown(true);
        startGameFromTutorial(home);
        assertTrue("no retry prompt", host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        // The report never arrived, so the entry has no state field at all.
        assertFalse(server(matchId).has("state"));

        setServerDown(false);
        // With the URL restored, the dialog's positive button sends the report again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> resultsEmitted(matchId), 10000));
        assertEquals(ExampleGameActivity.SCORE, server(matchId).get("score").getAsBigDecimal());
        // A successful retry also clears the match stored as pending.
        assertNull(LanravoPreferences.instance(host.app).getPendingMatch());
    }

    @Test
    public void pendingMatchIsAbortedOnNextLaunch() throws Exception {
        HomeActivity home = host.launchToHome();
        String matchId = join("t-1", null);
        setServerDown(true);
        startGameFromTutorial(home);
        // A failed report leaves the match stored as pending and still moves on to a new results
        // home.
        assertTrue(host.runUntil(() -> LanravoPreferences.instance(host.app).getPendingMatch() != null
                && host.top() instanceof HomeActivity && host.top() != home, 10000));

        // The player swipes the app away; the server is reachable again at the next launch.
        Robolectric.buildService(LanravoTerminateService.class).create().get().onTaskRemoved(null);
        setServerDown(false);
        host.start(new Intent(host.app, ExampleGameActivity.class));
        // The next launch reports the stored pending match, which the server records as aborted
        // with TERMINATED; the wait allows 30 s for the full launch.
        assertTrue(host.runUntil(() -> server(matchId).has("state"), 30000));
        assertEquals("ABORTED", server(matchId).get("state").getAsString());
        assertEquals("TERMINATED", server(matchId).get("abort_state").getAsString());
    }

    private void quit(HomeActivity home, String matchId) {
        // An empty listener suffices because the test watches only the emitted results.
        Lanravo.reportScore(home, null, new ReportScoreManager.ReportScoreListener() { });
        assertTrue(host.runUntil(() -> resultsEmitted(matchId), 10000));
    }

    private void startGameFromTutorial(HomeActivity home) {
        // The tutorial is the dialog fragment tagged TUTORIAL_FRAGMENT on home; its play button
        // hands control to the game.
        DialogFragment tutorial = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("TUTORIAL_FRAGMENT");
        tutorial.requireView().findViewById(R.id.tutorial_play).performClick();
    }

    // The server is down: the SDK's server URL names a closed loopback port.
    private void setServerDown(boolean down) throws IOException {
        String url = host.server.url();
        if (down) {
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                url = url.replaceFirst(":\\d+$", ":" + closed.getLocalPort());
            }
        }
        LanravoPreferences.instance(host.app).setServerUrl(url);
    }

    private String join(String tournamentId, String tutorialImageUrl) {
        return join(tournamentId, tutorialImageUrl, null, false);
    }

    /** Passes control for a new match of the player as the JS side does; returns the match id. */
    private String join(String tournamentId, String tutorialImageUrl, String syncType, boolean recordReplay) {
        // The user stored by the launch to home becomes the match's player.
        userId = LanravoUserPreferences.instance(host.app).getUser().getId();
        // The server answers the new match as JSON text, built from the sync type, the recording
        // flag and the player.
        JsonObject match = JsonParser.parseString(host.server.createMatch(syncType, recordReplay, userId)).getAsJsonObject();
        WritableNativeMap tournament = new WritableNativeMap();
        tournament.putString("id", tournamentId);
        tournament.putBoolean("synchronous", syncType != null);
        tournament.putBoolean("cash", false);
        if (tutorialImageUrl != null) {
            tournament.putString("tutorial_image_url", tutorialImageUrl);
        }
        // The native module method is called directly on the main thread, as the bridge would call
        // it for JS.
        reactContext().getNativeModule(ReactVersusManagerModule.class).passControlToPublisherForJoin(tournament, map(match));
        // Runs 500 ms of wall time, each Host step moving the main looper's clock 50 ms, so the
        // SDK can act on the match.
        host.runFor(500);
        return match.get("id").getAsString();
    }

    private static ReactContext reactContext() {
        // The React context of the SDK's home React instance, through which events are emitted and
        // native modules found.
        return LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext();
    }

    /** Whether the JS side received the results of the match. */
    private static boolean resultsEmitted(String matchId) {
        // Events emitted to JS so far, in order; any DisplayMatchResults event that names the
        // match counts.
        for (Map.Entry<String, Object> event : reactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEmittedEvents()) {
            // The quotes keep one id from matching inside a longer one, e.g. "m-1" does not match
            // an event for "m-12".
            if (event.getKey().equals("DisplayMatchResults") && String.valueOf(event.getValue()).contains("\"" + matchId + "\"")) {
                return true;
            }
        }
        return false;
    }

    // The bridge hands JSON objects over as maps, numbers as doubles; the match's array holds objects.
    private static WritableMap map(JsonObject json) {
        WritableNativeMap map = new WritableNativeMap();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonArray()) {
                WritableNativeArray array = new WritableNativeArray();
                // Each item must be an object; getAsJsonObject throws on a primitive item.
                value.getAsJsonArray().forEach(item -> array.pushMap(map(item.getAsJsonObject())));
                map.putArray(entry.getKey(), array);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                map.putBoolean(entry.getKey(), value.getAsBoolean());
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                // Every number goes over as a double, e.g. 5 becomes 5.0, as the bridge does.
                map.putDouble(entry.getKey(), value.getAsDouble());
            } else if (value.isJsonPrimitive()) {
                // Other primitives go over as strings; JSON nulls and nested objects match no
                // branch and are left out.
                map.putString(entry.getKey(), value.getAsString());
            }
        }
        return map;
    }

    private static Object replay(String name) {
        return field(null, name);
    }

    // A private field of ReplayUtil (target null) or of the libstreaming stand-in.
    private static Object field(Object target, String name) {
        try {
            // With a target, only fields declared by its own class are found, since
            // getDeclaredField does not search superclasses.
            Field field = (target == null ? ReplayUtil.class : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /** The player's entry in the match as the server's API answers it. */
    private JsonObject server(String matchId) {
        try {
            // The player's entry is read with the SDK's stored grant as the bearer token.
            HttpURLConnection connection = (HttpURLConnection) new URL(host.server.url() + "/v1/users/" + userId + "/matches/" + matchId).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + LanravoPreferences.instance(host.app).getGrant());
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // The match is created for one user, so the first player is that user.
                JsonObject player = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("players").get(0).getAsJsonObject();
                // Removing nulls makes has("state") false until the server has set the state.
                player.entrySet().removeIf(entry -> entry.getValue().isJsonNull());
                return player;
            }
        } catch (IOException e) {
            // An error status surfaces here too, since getInputStream throws on one.
            throw new AssertionError(e);
        }
    }
}
