/*
 * Drives the SDK's home screen under Robolectric, with the Host rule starting activities, running
 * the main clock and serving requests from host.server. Most tests reach HomeActivity through
 * host.launchToHome or by clicking Play on WelcomeActivity. They then call into the React side
 * through the context that reactContext() reads fresh each time, invoking LanravoModule methods as
 * JS would and checking emitted device events, fragments and dialogs. Check-ins are read from the
 * server's private user map by reflection, so the count can be compared before and after home
 * opens. One test installs a Play services shadow through @Config to force the update prompt.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanravo.Host;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.LanravoControlCenter;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.react.modules.ReactUserManagerModule;
import com.lanravo.react.modules.ReactVersusManagerModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/** The home screen: React host, check-in, replay settings, back, launch extras, interstitial ads, Play services prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A new Host for each test, as a JUnit rule; serverCheckins and every test read its app, its
     * server and its top activity.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void homeHostsReactChecksTheUserInAndLoadsReplaySettings() throws Exception {
        // Starting from the game's own activity runs the whole launch chain, so the welcome screen
        // and a signed-in user exist before home opens.
        host.start(new Intent(host.app, ExampleGameActivity.class));
        assertTrue(host.runUntilTop(WelcomeActivity.class, 30000));
        String userId = LanravoUserPreferences.instance(host.app).getUser().getId();
        // The baseline is taken before Play is clicked, so the later wait expects exactly the
        // check-in made by opening home.
        int checkinsBefore = serverCheckins(userId);
        assertTrue(host.runUntil(() -> host.top().findViewById(R.id.welcome_play) != null, 5000));
        host.top().findViewById(R.id.welcome_play).performClick();
        assertTrue(host.runUntilTop(HomeActivity.class, 10000));
        HomeActivity home = (HomeActivity) host.top();

        ViewGroup container = home.findViewById(R.id.react_container);
        // Home's container must hold a ReactRootView as its first child; the React context can
        // come later, so it is waited for before any module is fetched.
        assertTrue(container.getChildAt(0) instanceof ReactRootView);
        assertTrue(host.runUntil(() -> reactContext() != null, 5000));
        assertNotNull(reactContext().getNativeModule(LanravoModule.class));
        assertNotNull(reactContext().getNativeModule(ReactStyleManagerModule.class));
        assertNotNull(reactContext().getNativeModule(ReactUserManagerModule.class));
        assertNotNull(reactContext().getNativeModule(ReactVersusManagerModule.class));

        // The count has to reach checkinsBefore + 1, one more than before home opened.
        assertTrue(host.runUntil(() -> serverCheckins(userId) == checkinsBefore + 1, 5000));
        // The replay settings are not stored when home appears, so they are waited for before the
        // frame rate of 30 is read.
        assertTrue(host.runUntil(() -> LanravoPreferences.instance(host.app).getReplaySettings() != null, 5000));
        assertEquals(30, LanravoPreferences.instance(host.app).getReplaySettings().getFrameRate());
    }

    @Test
    public void homeRecreatedBeforeTheSettingsDropsItsSpinnerOnceTheyArrive() {
        // Android brings home back after the process ended; the settings come later, from a new launch.
        host.start(new Intent(host.app, HomeActivity.class).putExtra("SHOULD_CHECK_WELCOME_BACK", true));
        assertTrue(host.runUntilTop(HomeActivity.class, 10000));
        HomeActivity home = (HomeActivity) host.top();
        host.runFor(2500);
        // After 2.5 s with no settings, the spinner is still present, found by the
        // ProgressModalDialog class name as its tag.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getName()));

        // A fresh launch from home fetches the settings; hasLaunchRequirements turning true marks
        // their arrival.
        Lanravo.launch(home);
        assertTrue(host.runUntil(() -> LanravoControlCenter.get().hasLaunchRequirements(), 30000));
        // A short extra run lets home respond to the arrival before the spinner is checked again.
        host.runFor(200);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getName()));
        // The launch runs to its end here, so none of its start-up callbacks reach the next test.
        assertTrue(host.runUntil(() -> !(host.top() instanceof LoadingActivity), 30000));
    }

    @Test
    public void backPopsAPushedScreenThenLeavesTheSdk() {
        HomeActivity home = host.launchToHome();
        // FriendsFragment is pushed into contents_container; 300 ms of run time lets the
        // transaction commit before Back is pressed.
        home.navigateTo(new FriendsFragment());
        host.runFor(300);

        home.onBackPressed();
        host.runFor(300);
        // The first Back only pops the pushed screen: the container is empty and home stays on top
        // without finishing.
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.contents_container));
        assertTrue(host.top() == home && !home.isFinishing());

        // With nothing left to pop, the second Back leaves the SDK and returns to the game
        // activity.
        home.onBackPressed();
        assertTrue(host.runUntilTop(ExampleGameActivity.class, 3000));
    }

    @Test
    public void launchExtrasReachTheJsSide() {
        host.launchToHome();
        // Each row holds the extra's name, the extra's value, then the event name and payload
        // expected on the emitter; a null payload means the event has none. For example,
        // isLaunchStore=true must emit switchToTab with STORE, as must tag_balance=z.
        Object[][] cases = {
                {"isLaunchStore", true, "switchToTab", "STORE"},
                {"tag_balance", "z", "switchToTab", "STORE"},
                {"tag_balance", "ticketz", "DisplayTicketz", null}};
        for (Object[] c : cases) {
            // The same list is read again after the launch, so only the entries from index from
            // onward belong to this case.
            List<Map.Entry<String, Object>> events = emitter().getEmittedEvents();
            int from = events.size();
            Intent launch = new Intent(host.app, HomeActivity.class);
            // Booleans and strings need different putExtra overloads, so the value's type picks
            // the call.
            if (c[1] instanceof Boolean) {
                launch.putExtra((String) c[0], (boolean) c[1]);
            } else {
                launch.putExtra((String) c[0], (String) c[1]);
            }
            HomeActivity previous = (HomeActivity) host.top();
            host.start(launch);
            // Each launch intent gives a new HomeActivity on top; the wait ends once the top is no
            // longer the previous instance.
            assertTrue(host.runUntil(() -> host.top() != previous, 5000));
            host.runFor(200);
            // Map.Entry equality compares key and value, so a SimpleImmutableEntry matches
            // whatever entry type the emitter records; the message lists the new events when a
            // case fails.
            assertTrue(c[1] + " -> " + events.subList(from, events.size()),
                    events.subList(from, events.size()).contains(new AbstractMap.SimpleImmutableEntry<>(c[2], c[3])));
        }
    }

    @Test
    public void homeOpensFromAnIntentWithoutExtras() {
        HomeActivity previous = host.launchToHome();
        host.start(new Intent(host.app, HomeActivity.class));
        assertTrue(host.runUntil(() -> host.top() != previous, 5000));
        host.runFor(200);
        // An intent with none of the launch extras must still leave a home that is on top and not
        // finishing.
        assertTrue(host.top() instanceof HomeActivity && !host.top().isFinishing());
    }

    @Test
    public void interstitialAdShowsFromHome() {
        HomeActivity home = host.launchToHome();
        // The module comes from the live React context, the same instance the JS side would call.
        LanravoModule module = reactContext().getNativeModule(LanravoModule.class);
        List<Object> answers = new ArrayList<>();

        // Shown and dismissed: the JS callback gets true. Without an ad unit it fails: false.
        module.showInterstitialForAdUnit("standin-ftue_video-AndroidPhone_portrait", args -> answers.add(args[0]));
        // Each request answers through the callback's first argument, so the list's size counts
        // the answered requests.
        assertTrue(host.runUntil(() -> answers.size() == 1, 5000));
        module.showInterstitialForAdUnit("", args -> answers.add(args[0]));
        assertTrue(host.runUntil(() -> answers.size() == 2, 5000));
        // The extra 600 ms lets any dismissal finish before home and the spinner are checked.
        host.runFor(600);

        assertEquals(true, answers.get(0));
        assertEquals(false, answers.get(1));
        assertTrue(host.top() == home && !home.isFinishing());
        // The tag is the ProgressModalDialog class name written out, the same key the other tests
        // build from the class.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("com.lanravo.fragment.dialog.ProgressModalDialog"));
    }

    @Test
    public void welcomeBackSummaryShowsTheTotalsWonAndTheMatches() {
        HomeActivity home = host.launchToHome();
        // The two matches are empty maps; only their count shows in the summary, as "in 2
        // matches".
        WritableArray matches = Arguments.createArray();
        matches.pushMap(Arguments.createMap());
        matches.pushMap(Arguments.createMap());
        WritableMap stats = Arguments.createMap();
        // 12.5 cash appears with two decimals as 12.50 in the expected text, while 300 Z and 2
        // Ticketz appear as given.
        stats.putDouble("cashPrize", 12.5);
        stats.putInt("zPrize", 300);
        stats.putInt("ticketzPrize", 2);
        reactContext().getNativeModule(LanravoModule.class).displayWelcomeBackResults(matches, stats);

        // The summary is the GeneralAlertDialog found by its TAG; 100 ms more is run before its
        // dialog's text is read.
        assertTrue(host.runUntil(() -> home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null, 5000));
        host.runFor(100);
        Dialog summary = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
        assertEquals("You won 12.50 cash, 300 Z and 2 Ticketz in 2 matches.",
                ((TextView) summary.findViewById(R.id.skz_error_text)).getText().toString());
    }

    /** A device whose Play services need an update. */
    @Implements(GoogleApiAvailability.class)
    public static class OutOfDatePlayServices {
        /**
         * While this shadow is active, Robolectric runs this method in place of
         * GoogleApiAvailability's, so every availability check reports that an update is required.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
    }

    /**
     * instrumentedPackages has Robolectric instrument the Play services classes so the shadow can
     * take effect; otherwise their real code runs.
     */
    @Test
    @Config(shadows = OutOfDatePlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void outdatedPlayServicesPromptTheUpdate() {
        HomeActivity home = host.launchToHome();
        // The prompt is the error dialog fragment stored under
        // GooglePlayServicesUtil.GMS_ERROR_DIALOG, and it must be showing once launchToHome
        // returns.
        DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GooglePlayServicesUtil.GMS_ERROR_DIALOG);
        assertTrue(prompt != null && prompt.getDialog().isShowing());
    }

    private static ReactContext reactContext() {
        // The context is looked up on each call instead of cached, because it stays null until
        // React has started and tests wait for it to appear.
        return LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext();
    }

    private static DeviceEventManagerModule.RCTDeviceEventEmitter emitter() {
        // Tests read this emitter's getEmittedEvents list, whose entries are (event name, payload)
        // pairs.
        return reactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    /** The check-ins the server has recorded for the user. */
    private int serverCheckins(String userId) {
        try {
            // Reads the server's private mUsers map, then the int field checkins of the user's
            // entry. A missing field or denied access becomes an AssertionError that carries the
            // cause. An unknown user id gives a null entry, and getClass then throws
            // NullPointerException.
            Field users = StandInServer.class.getDeclaredField("mUsers");
            users.setAccessible(true);
            Object user = ((Map<?, ?>) users.get(host.server)).get(userId);
            Field checkins = user.getClass().getDeclaredField("checkins");
            checkins.setAccessible(true);
            return checkins.getInt(user);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
