/*
 * Robolectric tests that drive the SDK through the Host rule and check its shared utilities from
 * the player's side. Each test launches screens, acts on the views and dialogs it finds by id or
 * tag, and lets the main looper run with runFor or runUntil before asserting. The helpers at the
 * end read tracked analytics events and the current general alert dialog. The audio test swaps in
 * MediaPlayer shadow hooks, so what it asserts are the volumes and states of the players the SDK
 * created.
 */
package com.lanravo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.Host;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.tracking.CognitoTrackManagerImpl;
import com.lanravo.util.music.LanravoAudio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import retrofit.RetrofitError;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/** The SDK's utilities as the screens and the host use them: location, error dialogs, audio, numbers. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void theSessionLocationIsLatitudeLongitudeAndTime() throws Exception {
        // The permission and the GPS fix are set before launch, so a location is already available
        // when the SESSION_START event is recorded.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(-122.25);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        host.launchToHome();
        CognitoTrackManagerImpl.TrackedEvent start = events("SESSION_START").get(0);
        String location = (String) start.attributes.get("location");
        // Both coordinates carry six decimals (37.5 becomes 37.500000), followed by a UTC
        // timestamp to the second. Passing the value as the message shows it if the match fails.
        assertTrue(location, location.matches("37\\.500000,-122\\.250000,\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    }

    @Test
    public void aConnectionErrorDialogIsTrackedOnce() {
        // Opening the example game leads to the Welcome screen, and runUntil waits until its
        // sign-in button exists.
        host.start(new Intent(host.app, ExampleGameActivity.class));
        assertTrue(host.runUntil(() -> host.top() instanceof WelcomeActivity
                && host.top().findViewById(R.id.welcome_sign_in) != null, 30000));
        WelcomeActivity welcome = (WelcomeActivity) host.top();
        welcome.findViewById(R.id.welcome_sign_in).performClick();
        host.runFor(300);
        welcome.findViewById(R.id.sign_in_forgot).performClick();
        host.runFor(300);
        // The forgot-login form is found by its fragment tag. The first child of its view is the
        // name field.
        AlertDialog form = (AlertDialog) ((DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("forgot_login_dialog")).getDialog();
        ((EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(0)).setText("ada");

        // The server cannot be reached: the player sees the connection error, tracked as one event.
        host.server.stop();
        // The server is already stopped, so the request sent by this click fails with a network
        // error.
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null, 10000));
        // The extra run lets the dialog build its views before its text is read.
        host.runFor(300);
        Dialog alert = ((DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
        assertEquals(welcome.getString(R.string.dialog_http_connection_error),
                ((TextView) alert.findViewById(R.id.skz_error_text)).getText().toString());
        // Exactly one event must be recorded, so showing the dialog must not track the error a
        // second time.
        assertEquals(1, events("SDK_DISPLAYED_ERROR").size());
    }

    @Test
    public void aDialogTakesNoButtonsOrListenerFromAnEarlierOne() {
        HomeActivity home = host.launchToHome();
        LanravoModule module = LanravoApplicationDelegate.getReactController().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(LanravoModule.class);
        // Contacts once refused, the next request offers the settings (an OK button and a
        // listener); the player cancels and JS is told.
        int[] told = {0};
        module.requestContactsPermission(args -> { });
        host.runFor(300);
        // The counter lives in an array because the lambda can only capture effectively final
        // locals.
        module.requestContactsPermission(args -> told[0]++);
        host.runFor(300);
        alert(home).findViewById(R.id.skz_error_button_cancel).performClick();
        assertEquals(1, told[0]);

        // New passwords that do not match: that message shows retry, not OK, and its cancel tells
        // the contacts request nothing.
        module.gotoDestination("ChangePassword", null, null);
        host.runFor(300);
        AlertDialog form = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ChangePassword")).getDialog();
        // The three fields get secret0, secret1 and secret2. No two are equal, so the new password
        // and its confirmation cannot match.
        for (int i = 0; i < 3; i++) {
            ((EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(i)).setText("secret" + i);
        }
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.runFor(300);
        Dialog mismatch = alert(home);
        assertEquals(View.VISIBLE, mismatch.findViewById(R.id.skz_error_button_retry).getVisibility());
        assertEquals(View.GONE, mismatch.findViewById(R.id.skz_error_button_ok).getVisibility());
        mismatch.findViewById(R.id.skz_error_button_cancel).performClick();
        // The count stays at 1, which shows that the contacts listener was not carried into the
        // mismatch dialog.
        assertEquals(1, told[0]);

        // An error dialog of no type shows, with no message.
        GeneralAlertDialog.newInstance(RetrofitError.networkError(host.server.url(), new IOException("down")), (GeneralAlertDialogType) null)
                .show(home.getSupportFragmentManager());
        host.runFor(300);
        assertEquals("", ((TextView) alert(home).findViewById(R.id.skz_error_text)).getText().toString());
    }

    @Test
    public void theHostsVolumesReachTheSdksSounds() {
        // The host's music (no such asset: its raw resource plays) goes on from Welcome to Home.
        LanravoAudio.setLanravoBackgroundMusic("no_such_music.mp3");
        LanravoAudio.setLanravoBackgroundMusic(R.raw.sound_win_skz);
        // Every created player reports a duration of 500 and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer[] played = {null};
        // The listener keeps only the latest shadow, so played[0] always holds the most recently
        // created player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        HomeActivity home = host.launchToHome();
        LanravoModule module = LanravoApplicationDelegate.getReactController().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(LanravoModule.class);
        // Read right after launch, the latest player is the background music.
        ShadowMediaPlayer music = played[0];
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        module.updateLanravoMusicVolume(0.2f);
        // A delta of 0 demands the exact float that was passed in.
        assertEquals(0.2f, music.getLeftVolume(), 0);

        // The host sets the volume through LanravoAudio; the win sound plays at it.
        LanravoAudio.setSFXVolume(0.3f);
        assertEquals(0.3f, LanravoAudio.getSFXVolume(), 0);
        module.playWinSound();
        // The win sound created a new player, so played[0] now refers to it rather than to the
        // music.
        assertEquals(0.3f, played[0].getLeftVolume(), 0);
        // A change while the sound plays reaches it.
        module.updateSFXVolume(0.1f);
        assertEquals(0.1f, played[0].getLeftVolume(), 0);

        // Home's own end ends its music.
        home.finish();
        host.runFor(200);
        // END is the state a player reaches once it is released.
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
    }

    @Test
    public void largeValuesKeepTheirDigits() {
        // The values are cut down to three significant figures and given a suffix: 1500 becomes
        // 1.5K, and 1.55e13 becomes 15.5T with no rounding up.
        assertEquals("1.5K", ViewUtils.roundDown3SigFigs(1500));
        assertEquals("15T", ViewUtils.roundDown3SigFigs(1.5e13));
        assertEquals("15.5T", ViewUtils.roundDown3SigFigs(1.55e13));
    }

    private static Dialog alert(FragmentActivity screen) {
        // Only the dialog under GeneralAlertDialog.TAG is found, so a caller reads whichever
        // general alert is currently registered under that tag.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG)).getDialog();
    }

    private static List<CognitoTrackManagerImpl.TrackedEvent> events(String name) {
        // The tracker is cast to its implementation to reach the recorded events. They are
        // filtered by name and kept in recorded order.
        return ((CognitoTrackManagerImpl) LanravoApplicationDelegate.getCognitoTrackManager()).getTrackedEvents()
                .stream().filter(e -> e.name.equals(name)).collect(Collectors.toList());
    }
}
