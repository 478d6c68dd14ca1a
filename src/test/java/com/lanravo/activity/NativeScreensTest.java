/*
 * Checks the native screens the JS side can open by calling LanravoModule.gotoDestination on the
 * current React context, as JS does, and then inspecting home's fragment manager. Screen
 * destinations replace the fragment in contents_container. Dialog destinations are found by their
 * destination name used as the fragment tag. Extra params must reach the screen that opens.
 * Further tests cover the debug menu's forced update, a support ticket arriving at the test
 * server, and logout starting again with a new guest.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanravo.Host;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.ContactUsFragment;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.GeneralTrophiesFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.PickAvatarFragment;
import com.lanravo.fragment.ReplayBetaFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.UserTransactionsFragment;
import com.lanravo.fragment.VerifyEmailDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.fragment.dialog.UpdatePasswordDialog;
import com.lanravo.fragment.dialog.UpdateUsernameDialog;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;

/** The native screens the JS side opens through LanravoModule.gotoDestination, the debug menu among them, and logout. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void eachDestinationOpensItsScreen() {
        HomeActivity home = host.launchToHome();
        FragmentManager manager = home.getSupportFragmentManager();
        // Each row pairs a destination name with the fragment class expected in
        // contents_container; the last row opens a fragment by its full class name.
        Object[][] screens = {
                {"ContactUs", ContactUsFragment.class}, {"EmailVerification", VerifyEmailDialog.class},
                {"Friends", FriendsFragment.class}, {"Trophies", TrophyHomeFragment.class},
                {"EditProfile", PickAvatarFragment.class}, {"PurchaseTaunt", ShoutoutsFragment.class},
                {"AccountBalance", UserTransactionsFragment.class}, {"HelpCenterMenu", HelpFragment.class},
                {"ReplayBeta", ReplayBetaFragment.class}, {"SignIn", SignInFragment.class},
                // Any com.lanravo fragment by class name, such as the debug menu.
                {"com.lanravo.fragment.DebugMenuFragment", DebugMenuFragment.class}};
        for (Object[] screen : screens) {
            goTo((String) screen[0], null);
            // Each destination replaces the previous content, so only the latest fragment is
            // checked, by class and by visibility.
            Fragment shown = manager.findFragmentById(R.id.contents_container);
            assertEquals((String) screen[0], screen[1], shown.getClass());
            assertTrue((String) screen[0], shown.isVisible());
        }
        // The debug menu was the last screen opened, so its text is on screen, and it must include
        // the signed-in user's id.
        String debugText = ((TextView) home.findViewById(R.id.debug_menu_text)).getText().toString();
        assertTrue(debugText, debugText.contains(LanravoUserPreferences.instance(home).getUser().getId()));

        Object[][] dialogs = {{"SwitchAccounts", SwitchAccounts.class}, {"ChangePassword", UpdatePasswordDialog.class},
                {"ChangeUsername", UpdateUsernameDialog.class}};
        for (Object[] dialog : dialogs) {
            goTo((String) dialog[0], null);
            // Dialogs are not placed in the container; each is tagged with its destination name,
            // which is how it is found here.
            DialogFragment shown = (DialogFragment) manager.findFragmentByTag((String) dialog[0]);
            assertEquals(dialog[1], shown.getClass());
            assertTrue((String) dialog[0], shown.getDialog().isShowing());
            // Dismissing each dialog before the next destination keeps only one open at a time.
            shown.dismiss();
        }

        // The trophies of another user, whose id JS may send as a number.
        WritableNativeMap user = new WritableNativeMap();
        // The id is put as an int, not a string: the trophies screen must accept a numeric user_id
        // and show it as 42.
        user.putInt("user_id", 42);
        goTo("Trophies", user);
        Fragment trophies = manager.findFragmentById(R.id.contents_container);
        // With a user_id, the Trophies destination opens GeneralTrophiesFragment instead of
        // TrophyHomeFragment.
        assertEquals(GeneralTrophiesFragment.class, trophies.getClass());
        assertTrue(((TextView) trophies.requireView().findViewById(R.id.screen_body)).getText().toString().contains("42"));

        // Only com.lanravo fragments open by class name; anything else leaves the screen as it is.
        goTo("androidx.fragment.app.Fragment", null);
        // assertSame requires the very same fragment instance, not merely one of the same class,
        // so nothing replaced it.
        assertSame(trophies, manager.findFragmentById(R.id.contents_container));
    }

    @Test
    public void theDebugMenuClosedDuringAForcedUpdateStaysClosed() {
        HomeActivity home = host.launchToHome();
        goTo("com.lanravo.fragment.DebugMenuFragment", null);
        // Force update and then OK: the menu is closed while the update's spinner is up.
        home.findViewById(R.id.debug_menu_force_update).performClick();
        home.findViewById(R.id.debug_menu_ok).performClick();
        // The spinner goes when the 10 s are up; the closed menu is not refreshed.
        host.runFor(10500);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ProgressModalDialog.class.getName()));
        // Both must be gone: no spinner tag and no fragment left in the container.
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.contents_container));
    }

    @Test
    public void contactUsSendsItsTicketToTheServer() throws Exception {
        HomeActivity home = host.launchToHome();
        WritableNativeMap ticket = new WritableNativeMap();
        // matchId goes in as an extra param and must come back in the stored ticket as the string
        // "77".
        ticket.putString("matchId", "77");
        goTo("ContactUs", ticket);
        ((EditText) home.findViewById(R.id.contact_message)).setText("My score was not counted");
        home.findViewById(R.id.contact_send).performClick();
        // The server's tickets text is polled until the message shows up; it is then parsed as a
        // JSON array whose first entry is this ticket.
        assertTrue(host.runUntil(() -> host.server.tickets().contains("not counted"), 5000));
        JSONObject sent = new JSONArray(host.server.tickets()).getJSONObject(0);
        assertEquals("My score was not counted", sent.getString("message"));
        assertEquals("77", sent.getString("matchId"));
    }

    @Test
    public void logoutSignsOutAndStartsAgainWithANewGuest() {
        host.launchToHome();
        String guest = LanravoUserPreferences.instance(host.app).getUser().getId();
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = LanravoApplicationDelegate.getReactController()
                .getReactInstanceManager().getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);

        goTo("Logout", null);
        // UserHasChanged with a null payload is emitted at once, before the restart through the
        // loading screen reaches welcome.
        assertTrue(emitter.getEmittedEvents().contains(new AbstractMap.SimpleImmutableEntry<>("UserHasChanged", null)));
        assertTrue(host.runUntilTop(LoadingActivity.class, 5000));
        assertTrue(host.runUntilTop(WelcomeActivity.class, 30000));
        // The new guest must have a different user id from the one that was signed out.
        assertNotEquals(guest, LanravoUserPreferences.instance(host.app).getUser().getId());
    }

    /** As the JS side does: LanravoModule.gotoDestination(destination, params, extraParams). */
    private void goTo(String destination, WritableNativeMap extraParams) {
        // params is always null here and only extraParams varies; 200 ms of run time lets the
        // screen change settle before callers inspect it.
        LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(LanravoModule.class).gotoDestination(destination, null, extraParams);
        host.runFor(200);
    }
}
