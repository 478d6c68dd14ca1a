/*
 * Exercises LanravoModule through the entry points the JS side calls, on the home screen and React
 * context that ModuleTest provides as host, home, react and module. Callback methods are driven by
 * answer, which runs the looper until the callback fires; promise methods by settle, or by turn
 * when the screen must rotate first. Effects on the server are checked by calling its HTTP API
 * directly with the signed-in player's grant, and effects on JS by reading the event emitter's
 * list of emitted events. Each test stands alone; several depend on the order of calls inside
 * them, such as setting a password before saving the account.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.react.LanravoReactNativeControllerImpl;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * LanravoModule as the JS side calls it: the module comes from the React context the bridge
 * built for the home screen, one test per group of its methods.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoModuleTest extends ModuleTest<LanravoModule> {
    @Test
    public void accountsSwitchVerifyAndSave() throws Exception {
        LanravoPreferences prefs = LanravoPreferences.instance(host.app);
        // The first user's id is kept so the switch below can be shown to change it.
        String firstId = prefs.getCurrentUserId();
        // getUserId is called with null as its first argument; the id comes back as the callback's
        // first argument.
        assertEquals(firstId, answer(cb -> module.getUserId(null, cb))[0]);

        // Creates the account kit on the server directly, so that verification and the switch have
        // an account to use.
        serverCall("POST", "/v1/users", "{\"username\":\"kit\",\"password\":\"pa55word\"}");
        // Callbacks follow an error-then-result shape: a wrong password gives an error map with a
        // localized description and no result.
        Object[] wrong = answer(cb -> module.verifyUserWithPassword("nope", "kit", cb));
        assertTrue(((ReadableMap) wrong[0]).getMap("responseObject").hasKey("localizedDescription"));
        assertNull(wrong[1]);
        // The right password gives no error and the result true.
        Object[] right = answer(cb -> module.verifyUserWithPassword("pa55word", "kit", cb));
        assertNull(right[0]);
        assertEquals(true, right[1]);

        // The switch replaces the stored user, tells JS that the user changed, that chat should
        // disconnect and that matchmaking should stop, and keeps the credential for single
        // sign-on.
        answer(cb -> module.switchAccount("kit", "pa55word", cb));
        assertNotEquals(firstId, prefs.getCurrentUserId());
        assertEquals("kit", LanravoUserPreferences.instance(host.app).getUser().getUsername());
        assertTrue(events().containsAll(List.of("UserHasChanged", "DisconnectChat", "CancelMatchmaking")));
        assertEquals("pa55word", AccountAuthController.getInstance(host.app).getUserCredential("kit"));

        // The save-account flow: JS sets the password first, then commits the account by name.
        module.updateUserPassword("kit2", "s3cret");
        // The credential for kit2 exists only after this commit, using the password set by the
        // call just before.
        module.saveAccountForSSO("kit2", "kit@example.test");
        assertEquals("s3cret", AccountAuthController.getInstance(host.app).getUserCredential("kit2"));

        // A native completion handed to the flow runs once, when JS asks for it.
        int[] completions = {0};
        // displaySaveAccountFlow is static and only stores the completion and emits an event; the
        // completion counts its runs.
        LanravoModule.displaySaveAccountFlow(Arguments.createMap(), Arguments.createMap(), Arguments.createMap(), () -> completions[0]++, 0);
        assertTrue(events().contains("DisplaySaveAccountFlow"));
        // The first request runs the stored completion and answers true; the second finds none
        // left and answers false, so the count is 1.
        assertEquals(true, answer(module::executeStoredSaveAccountFlowCompletion)[0]);
        assertEquals(false, answer(module::executeStoredSaveAccountFlowCompletion)[0]);
        assertEquals(1, completions[0]);
    }

    @Test
    public void navigationPushesAndPopsNativeScreens() {
        // Each native screen is a fragment put into contents_container; 300 ms lets the
        // transaction commit.
        module.showFAQWithPageTitle("Payments");
        host.runFor(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof FAQFragment);
        module.launchSignIn();
        host.runFor(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.contents_container) instanceof SignInFragment);
        // The FAQ and sign-in screens each added one back stack entry, giving 2.
        assertEquals(2, answer(module::getFragmentBackStackCount)[0]);

        // Popping to root empties the back stack, leaving 0.
        module.popToRoot();
        host.runFor(300);
        assertEquals(0, answer(module::getFragmentBackStackCount)[0]);

        // League and destination moves are done by events to JS, not by fragments.
        module.gotoLeague();
        assertTrue(events().containsAll(List.of("PopMainNavigatorToRoot", "switchToTab")));
        module.gotoDestination("Store", null, null);
        List<Map.Entry<String, Object>> emitted = react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEmittedEvents();
        // The destination name Store is sent as the tab value STORE in the last emitted event.
        assertEquals("STORE", emitted.get(emitted.size() - 1).getValue());

        // Leaving the SDK hands the player back to the game.
        module.exitLanravo();
        // Leaving brings the example game to the front within 5 s.
        assertTrue(host.runUntilTop(ExampleGameActivity.class, 5000));

        // Once the bridge has destroyed the module, a tab switch does nothing.
        module.onCatalystInstanceDestroy();
        // The test passes if this static call, made after destruction, throws nothing.
        LanravoModule.switchToTab("PLAY");
    }

    @Test
    public void deviceAndAppInfoReachJs() {
        // The constants are nested maps; App holds the game's identity and screen facts.
        Map<String, Object> constants = module.getConstants();
        Map<?, ?> app = (Map<?, ?>) constants.get("App");
        assertEquals("1", app.get("GameId"));
        assertEquals(host.app.getPackageName(), app.get("PackageId"));
        // Without a landscape preference the game is portrait.
        assertEquals(false, app.get("IsLandscape"));
        assertEquals("FAQ", ((Map<?, ?>) constants.get("Destinations")).get("FAQ"));

        // The country picker lists the US first, then the others by name.
        ReadableMap countries = (ReadableMap) answer(module::getISOCountries)[0];
        // LIST_SORTED holds the display names in picker order.
        ReadableArray byName = countries.getArray(LanravoModule.LIST_SORTED);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < byName.size(); i++) {
            names.add(byName.getString(i));
        }
        // The US comes first; the remaining checks show the others in alphabetical order.
        assertEquals("United States", names.get(0));
        assertTrue(names.indexOf("Afghanistan") < names.indexOf("Andorra"));
        assertTrue(names.indexOf("Andorra") < names.indexOf("United Arab Emirates"));
        // COUNTRIES maps an ISO code to its display name.
        assertEquals("France", countries.getMap(LanravoModule.COUNTRIES).getString("FR"));

        assertEquals(false, answer(module::isDeviceSamsungS8)[0]);
        Object[] file = answer(cb -> module.doesFileExistAtPath("search_icon@2x_SKZ.png", cb));
        assertEquals(true, file[0]);
        assertEquals("search_icon", file[1]);
        assertEquals(false, answer(cb -> module.doesFileExistAtPath("no_such_image.png", cb))[0]);

        // The ping measures a round trip to the server.
        assertTrue((double) answer(module::pingTSOnceWithCallback)[0] >= 0);
    }

    @Test
    public void matchFlowReportsScoreAndAbortToTheServer() throws Exception {
        String userId = LanravoPreferences.instance(host.app).getCurrentUserId();
        // The server creates a match for this player and returns it as JSON.
        JSONObject match = new JSONObject(host.server.createMatch(userId));
        // The score goes over as the string "1234.5" and the server holds it as the number 1234.5.
        module.reportScore(map(match), "1234.5");
        String path = "/v1/users/" + userId + "/matches/" + match.getString("id");
        // Reporting is asynchronous, so the player's state on the server is polled until FINISHED.
        assertTrue(host.runUntil(() -> "FINISHED".equals(serverPlayer(path).optString("state")), 5000));
        assertEquals(1234.5, serverPlayer(path).getDouble("score"), 0);
        // Reporting a score leaves no native dialog showing.
        assertEquals(false, answer(module::isShowingNativeDialog)[0]);

        JSONObject aborted = new JSONObject(host.server.createMatch(userId));
        module.abortMatch(map(aborted));
        String abortPath = "/v1/users/" + userId + "/matches/" + aborted.getString("id");
        // Aborting is checked the same way, polling the second match until its player is ABORTED.
        assertTrue(host.runUntil(() -> "ABORTED".equals(serverPlayer(abortPath).optString("state")), 5000));
    }

    @Test
    public void preloadedInterstitialIsShownOnceLoaded() {
        // With nothing loaded, there is nothing to show and the answer is false.
        assertEquals(false, answer(module::displayPreloadedInterstitialIfLoaded)[0]);
        module.beginLoadingInterstitialForAdUnit("standin-ftue_video-AndroidPhone_portrait");
        host.runFor(300);
        // Loading sets the static mInterstitial once the ad is ready.
        assertNotNull(AdProviderMoPub.mInterstitial);
        // Shown and closed, the ad is released; no deep link was followed from it.
        assertEquals(false, answer(module::displayPreloadedInterstitialIfLoaded)[0]);
        // After showing and closing, the static field is cleared again.
        assertNull(AdProviderMoPub.mInterstitial);

        // A deep link followed while the ad shows is reported when it closes.
        module.beginLoadingInterstitialForAdUnit("standin-ftue_video-AndroidPhone_portrait");
        host.runFor(300);
        Object[][] args = {null};
        // The callback is kept so its answer can be read once the ad closes.
        module.displayPreloadedInterstitialIfLoaded(a -> args[0] = a);
        // Opening the dispatcher with a view intent stands for the player following a link while
        // the ad shows.
        Robolectric.buildActivity(DeepLinkDispatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("lanravo.gamelinks.com.lanravo://lanravo.com/?link=showStore"))).create();
        assertTrue(host.runUntil(() -> args[0] != null, 5000));
        // The first callback argument is true because a link was followed.
        assertEquals(true, args[0][0]);
    }

    @Test
    public void chatAndNotifications() {
        assertEquals(true, answer(module::shouldInteractWithInterface)[0]);
        assertEquals(false, answer(module::isActivityBackgrounded)[0]);

        // The sync match notification set while in front is posted when the player leaves the app.
        module.setLocalNotificationListener("Opponent found", "Your match is ready");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Nothing is posted while the app is in front.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        host.leaveApp();
        // One second of looper time lets the notification be posted after leaving.
        host.runFor(1000);
        assertEquals("Opponent found", shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void orientationFollowsTheGame() {
        // Orientation names are upper case from these getters and lower case from the promises.
        assertEquals("PORTRAIT", answer(module::gamePresentationOrientation)[0]);
        // Already portrait, so the promise resolves without waiting for a turn.
        assertEquals("portrait", settle(module::enterGamePresentationOrientation));

        LanravoPreferences.instance(host.app).setGamePresentationOrientation("landscape");
        assertEquals("LANDSCAPE", answer(module::gamePresentationOrientation)[0]);
        // Landscape differs from the current screen, so the promise waits for a relayout, which
        // turn provides.
        assertEquals("landscape", turn(module::enterGamePresentationOrientation));
        // Landscape is requested with the sensor choosing between the two landscape sides.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, home.getRequestedOrientation());
        // Asked for the orientation the screen already has, the promise settles at once.
        assertEquals("landscape", settle(module::enterGamePresentationOrientation));
        assertEquals("LANDSCAPE", answer(module::currentPresentationOrientation)[0]);
        // Leaving the game's orientation turns the screen back to portrait.
        assertEquals("portrait", turn(module::exitGamePresentationOrientation));
        assertEquals("PORTRAIT", answer(module::currentPresentationOrientation)[0]);
    }

    /** Calls an orientation method; the promise settles once the screen has turned and the content is laid out anew. */
    private Object turn(Consumer<Promise> method) {
        Answer answer = new Answer();
        method.accept(answer);
        host.runFor(100);
        View content = home.findViewById(android.R.id.content);
        // Swapping width and height stands for the rotation: content of 320 by 480 is laid out as
        // 480 by 320, which lets the promise settle.
        content.layout(0, 0, content.getHeight(), content.getWidth());
        // The value is read right after the layout without waiting, so it is null if the layout
        // did not settle the promise.
        return answer.value;
    }

    @Test
    public void uiHelpersChangeTheHomeScreen() {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Turning the pan off locks the start drawer closed; 100 ms lets the change run on the
        // looper.
        module.setSideMenuPanEnabled(false);
        host.runFor(100);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START));
        module.setSideMenuPanEnabled(true);
        host.runFor(100);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START));

        module.setHomeScreenMounted(true);
        // The mount flag set through the module is the one home reports.
        assertTrue(home.isHomeScreenMounted());

        ProgressModalDialog.show(home.getHomeFragmentManager());
        host.runFor(100);
        // The dialog is found by its class name used as the tag.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getName()));
        module.dismissProgressModalDialog();
        host.runFor(100);
        // Dismissing through the module removes the dialog fragment.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getName()));
    }

    @Test
    public void showerFliesTheIconsOfTheServersTheme() {
        // The theme in use is the one the server sent.
        assertEquals(LanravoReactNativeControllerImpl.Source.OTA, LanravoApplicationDelegate.getReactController().getThemeSource());
        List<Integer> icons = new ArrayList<>();
        ((FrameLayout) home.findViewById(R.id.frame_parent_layout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                icons.add(((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap().getPixel(24, 24));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // The same icon twice in a row, each time as many as asked for; then the cash icon.
        module.showShower(shower(true, 3));
        assertTrue(host.runUntil(() -> icons.size() == 3, 5000));
        module.showShower(shower(true, 5));
        assertTrue(host.runUntil(() -> icons.size() == 8, 5000));
        module.showShower(shower(false, 2));
        assertTrue(host.runUntil(() -> icons.size() == 10, 5000));
        // The stand-in's placeholders: a gold practice coin, a green note.
        assertEquals(Collections.nCopies(8, 0xFFF2C12E), icons.subList(0, 8));
        assertEquals(Collections.nCopies(2, 0xFF2E8B57), icons.subList(8, 10));
    }

    private static WritableMap shower(boolean isCoin, int count) {
        // The start point, end point and end size all get the same x 40, y 300 and width 20.
        WritableMap params = Arguments.createMap();
        params.putBoolean("isCoin", isCoin);
        params.putInt("currencyCount", count);
        for (String key : new String[] {"startPoint", "endPoint", "endSize"}) {
            WritableMap point = Arguments.createMap();
            point.putDouble("x", 40);
            point.putDouble("y", 300);
            point.putDouble("width", 20);
            params.putMap(key, point);
        }
        return params;
    }

    @Test
    public void profileAndBalance() throws Exception {
        // Cash 12.5 and a Z balance of 250 are checked; the middle argument 3 is not.
        module.updateUserBalance(12.5, 3, 250);
        User user = LanravoUserPreferences.instance(host.app).getUser();
        assertEquals(12.5, user.getCashBalance(), 0);
        assertEquals(250, user.getZBalance());

        // The user the server holds replaces the stored one.
        serverCall("PATCH", "/v1/users/" + user.getId(), "{\"username\":\"renamed\"}");
        module.updateNativeUser();
        assertTrue(host.runUntil(() -> "renamed".equals(LanravoUserPreferences.instance(host.app).getUser().getUsername()), 5000));

        // Uploading to a path the server does not have gives an error whose description is the
        // HTTP reason phrase Not Found.
        Object[] upload = answer(cb -> module.uploadImageToPresignedURL("avatar", host.server.url() + "/nowhere", cb));
        assertEquals("Not Found", ((ReadableMap) upload[0]).getMap("responseObject").getString("localizedDescription"));
    }

    @Test
    public void sharingAndContacts() {
        module.presentShareView("Beat my score", "A challenge", "https://example.test/t/42", "", false);
        // The module starts a chooser, and the share intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(host.app).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A challenge", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text holds both the message and the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Beat my score"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.test/t/42"));

        // Denied: JS is told, the denial is remembered, and contacts are not read.
        assertEquals(false, answer(module::requestContactsPermission)[0]);
        assertTrue(LanravoPreferences.instance(host.app).hasDeniedPermission(Manifest.permission.READ_CONTACTS));
        // With the permission missing, the contacts call answers with this error code instead of
        // any contacts.
        assertEquals("SKZContactsNeedPermission", answer(module::getDeviceContacts)[0]);

        // Asked again, the prompt leads to the app's settings; the player grants it there and JS
        // gets the answer on coming back.
        Object[][] again = {null};
        module.requestContactsPermission(args -> again[0] = args);
        // The second request shows the dialog; 300 ms lets it appear before its OK button is
        // pressed.
        host.runFor(300);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog()
                .findViewById(R.id.skz_error_button_ok).performClick();
        host.runFor(100);
        // Pressing OK only opens the settings; JS gets no answer before the player comes back.
        assertNull(again[0]);
        host.leaveApp();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        host.comeBack();
        // Coming back with the permission granted answers JS with true.
        assertEquals(true, again[0][0]);

        module.goToAppSettings();
        Intent settings = shadowOf(host.app).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's package.
        assertEquals(Uri.fromParts("package", host.app.getPackageName(), null), settings.getData());
    }

    @Test
    public void linkForAnotherGameThatIsNotInstalledGoesToItsInvitePage() {
        // The game with this package is not installed, so the invite page is opened with the
        // tournament id and match code as query parameters.
        module.handleWrongGameDeepLink(77, "com.other.game", "t-9", "ABC123", 0);
        Uri invite = shadowOf(host.app).getNextStartedActivityForResult().intent.getData();
        assertEquals("t-9", invite.getQueryParameter("tournament_id"));
        assertEquals("ABC123", invite.getQueryParameter("matchCode"));
    }

    @Test
    public void locationNeedsThePermission() {
        // Without the location permission the answer is false.
        assertEquals(false, answer(module::resetLocationManager)[0]);

        // The permission is granted both in the host's list and in Robolectric's shadow
        // application.
        host.granted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Object[][] result = {null};
        module.resetLocationManager(args -> result[0] = args);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated again on every poll so that one arrives after the module starts
        // listening.
        assertTrue(host.runUntil(() -> {
            shadowOf(locations).simulateLocation(fix);
            return result[0] != null;
        }, 5000));
        assertEquals(true, result[0][0]);
    }

    // Helpers ---------------------------------------------------------------------------------

    /** Calls a method with a JS callback and runs the looper until the callback is invoked. */
    private Object[] answer(Consumer<Callback> method) {
        // A one-element array lets the lambda store the callback's arguments.
        Object[][] args = {null};
        method.accept(a -> args[0] = a);
        // After 5 s without a callback this returns null.
        host.runUntil(() -> args[0] != null, 5000);
        return args[0];
    }

    /** Calls a method with a JS promise and returns what it resolved to (or rejected with). */
    private Object settle(Consumer<Promise> method) {
        Answer answer = new Answer();
        method.accept(answer);
        // After 5 s without settling, value is still null.
        host.runUntil(() -> answer.done, 5000);
        return answer.value;
    }

    /**
     * A Promise that records its outcome; done is volatile so the polling loop sees it set.
     */
    static class Answer implements Promise {
        volatile boolean done;
        Object value;

        @Override
        public void resolve(Object value) {
            this.value = value;
            done = true;
        }

        @Override
        public void reject(String code, String message) {
            // Only the code is kept, passed on as the message.
            reject(code);
        }

        @Override
        public void reject(String message) {
            // A rejection is stored as an Exception, so the caller can tell it from a resolved
            // value.
            value = new Exception(message);
            done = true;
        }
    }

    private List<String> events() {
        // Only the event names are kept, in the order they were emitted.
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Object> event : react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEmittedEvents()) {
            names.add(event.getKey());
        }
        return names;
    }

    /** A server JSON object as the JS side hands it over. */
    private static WritableMap map(JSONObject json) throws Exception {
        // Turns server JSON into the map the JS side would send: arrays are read as arrays of
        // objects, numbers become doubles, and other values such as nested objects or JSON null
        // are left out.
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                WritableArray array = Arguments.createArray();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    // Each array element must be an object, or getJSONObject throws.
                    array.pushMap(map(((JSONArray) value).getJSONObject(i)));
                }
                map.putArray(key, array);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Whole numbers become doubles as well, so 3 is sent as 3.0.
                map.putDouble(key, ((Number) value).doubleValue());
            }
        }
        return map;
    }

    private JSONObject serverPlayer(String matchPath) {
        try {
            // The first player in the match is read, and any failure becomes an AssertionError so
            // it can be used inside runUntil.
            return new JSONObject(serverCall("GET", matchPath, null)).getJSONArray("players").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the server as the signed-in player. */
    private String serverCall(String method, String path, String body) throws Exception {
        // The player's stored grant is sent as a bearer token; a null body sends a request without
        // one, as GET needs.
        Request request = new Request.Builder().url(host.server.url() + path)
                .header("Authorization", "Bearer " + LanravoPreferences.instance(host.app).getGrant())
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        // The response is closed by try-with-resources, and the body is returned whatever the
        // status, so error bodies come back as well.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
