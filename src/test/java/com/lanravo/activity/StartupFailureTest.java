/*
 * Forces start-up failures and checks which screen the SDK shows and what its single button does.
 * Failures come from stopping or reconfiguring the test server, from editing the app's manifest
 * meta-data through Robolectric's package manager shadow, or from the build fingerprint and the
 * stored root and attestation state. launchUntil starts the game, or relaunches the SDK, and
 * returns how long the main clock ran until the expected screen was on top. assertScreen then
 * checks the mode extra and the message, and closeScreen presses the button to retry or to exit.
 */
package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.lanravo.Host;
import com.lanravo.Lanravo;
import com.lanravo.R;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.LanravoConstants.AppDisabledMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;

import standin.server.StandInServer;

/**
 * Start-up failures: the error screen (AppDisabledActivity) with its mode and text, the retries
 * around it, and the rooted-device screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupFailureTest {
    @Rule
    public final Host host = new Host();

    private Bundle metaData() {
        // Returns the app's live meta-data bundle, so keys put or removed here change what the SDK
        // reads at its next launch.
        return shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
    }

    /** Launches the SDK from the game; returns the main-clock ms until the given screen is on top. */
    private long launchUntil(Class<? extends Activity> screen) {
        // With no activity yet the game itself is started; otherwise the SDK is relaunched from
        // whatever is on top.
        if (host.top() == null) {
            host.start(new Intent(host.app, ExampleGameActivity.class));
            assertTrue(host.runUntilTop(ExampleGameActivity.class, 30000));
        } else {
            Lanravo.launch(host.top());
        }
        // SystemClock follows Robolectric's main clock, so the difference counts the simulated
        // time advanced while waiting, not wall time.
        long start = SystemClock.uptimeMillis();
        assertTrue("no " + screen.getSimpleName() + "; top is " + host.top(), host.runUntilTop(screen, 60000));
        return SystemClock.uptimeMillis() - start;
    }

    private void assertScreen(AppDisabledMode mode, String message) {
        // The mode travels as the enum's name() in the AppDisabledMode string extra.
        assertEquals(mode.name(), host.top().getIntent().getStringExtra("AppDisabledMode"));
        assertEquals(message, ((TextView) host.top().findViewById(R.id.app_disabled_message)).getText().toString());
    }

    /** With the main clock stopped, waits until the answer to the SDK's request has come in. */
    private void awaitAnswer() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10000;
        // The answer arrives off the main thread, so this sleeps in wall time while the main
        // looper is idle and no activity start is pending, and it gives up after 10 s.
        while (main.isIdle() && shadowOf(host.app).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private void closeScreen() {
        host.top().findViewById(R.id.app_disabled_button).performClick();
    }

    @Test
    public void noNetworkIsRetriedThenSetupRetriesOnceTheServerIsBack() throws Exception {
        // The port is kept so a new server can later listen at the same address the SDK is already
        // using.
        int port = URI.create(host.server.url()).getPort();
        host.server.stop();
        long shownAfter = launchUntil(AppDisabledActivity.class);
        // Settings are fetched three times, 1 s apart, before the screen shows.
        assertTrue("shown after " + shownAfter + " ms", shownAfter >= 2000);
        assertScreen(AppDisabledMode.NO_NETWORK_MODE, host.app.getString(R.string.app_disabled_no_network));
        assertEquals(host.app.getString(R.string.app_disabled_retry),
                ((TextView) host.top().findViewById(R.id.app_disabled_button)).getText().toString());

        StandInServer back = StandInServer.start(port);
        try {
            // The button retries setup, which now reaches the restarted server and goes on to
            // welcome.
            closeScreen();
            assertTrue(host.runUntilTop(WelcomeActivity.class, 30000));
        } finally {
            // The restarted server is stopped in finally, so its port is freed even when the wait
            // fails.
            back.stop();
        }
    }

    @Test
    public void refusedSettingsShowTheUpdateOrDisabledScreenWithoutRetrying() throws Exception {
        host.server.setOutOfDate(true);
        host.start(new Intent(host.app, ExampleGameActivity.class));
        assertTrue(host.runUntilTop(LoadingActivity.class, 60000));
        // Once the 403 is in, the server would let a retry through.
        awaitAnswer();
        host.server.setOutOfDate(false);
        // Either screen ends the wait; a retry would now pass and show welcome, and the mode check
        // below would then fail.
        assertTrue(host.runUntil(() -> host.top() instanceof AppDisabledActivity || host.top() instanceof WelcomeActivity, 30000));
        assertScreen(AppDisabledMode.BINARY_DISABLED_MODE, host.app.getString(R.string.app_disabled_binary));

        // Closing the screen runs setup again, which now finds the game disabled.
        host.server.setDisabled(true);
        Activity first = host.top();
        closeScreen();
        // A different AppDisabledActivity instance shows that setup ran again, not that the old
        // screen stayed up.
        assertTrue(host.runUntil(() -> host.top() instanceof AppDisabledActivity && host.top() != first, 10000));
        assertScreen(AppDisabledMode.FORCE_UPDATE_DISABLED, host.app.getString(R.string.app_disabled_force_update));
    }

    @Test
    public void missingGameIdIsAnIntegrationError() {
        metaData().remove("lanravo_game_id");
        launchUntil(AppDisabledActivity.class);
        // The expected message is the integration failure text followed by a newline and the name
        // of the missing key.
        assertScreen(AppDisabledMode.INTEGRATION_ERROR,
                host.app.getString(R.string.skz_integration_menu_failure_dialog) + "\nlanravo_game_id");
    }

    @Test
    public void withTheHostsExitSettingTheScreenOffersExitBackToTheGame() {
        // lanravo_exit_allowed turns the button into exit; the missing game id only serves to
        // reach the screen.
        metaData().putBoolean("lanravo_exit_allowed", true);
        metaData().remove("lanravo_game_id");
        launchUntil(AppDisabledActivity.class);
        assertEquals(host.app.getString(R.string.app_disabled_exit),
                ((TextView) host.top().findViewById(R.id.app_disabled_button)).getText().toString());
        closeScreen();
        assertTrue(host.runUntilTop(ExampleGameActivity.class, 10000));
    }

    @Test
    public void rootedDeviceScreenLeavesTheSdk() {
        // A production build on an emulator is blocked, whatever root checks find on this machine.
        metaData().putBoolean("lanravo_production", true);
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:11");
        launchUntil(RootedDeviceDetected.class);
        assertEquals(host.app.getString(R.string.rooted_device_message),
                ((TextView) host.top().findViewById(R.id.app_disabled_message)).getText().toString());
        closeScreen();
        // Closing this screen returns to the game instead of retrying.
        assertTrue(host.runUntilTop(ExampleGameActivity.class, 10000));

        // The finding is remembered for later launches, on any build.
        metaData().remove("lanravo_production");
        ShadowBuild.setFingerprint("robolectric");
        launchUntil(RootedDeviceDetected.class);
        closeScreen();
        assertTrue(host.runUntilTop(ExampleGameActivity.class, 10000));

        // A failed attestation counts as rooted.
        LanravoPreferences.instance(host.app).setDeviceIsRooted(false);
        LanravoPreferences.instance(host.app).setAttestationState(0);
        launchUntil(RootedDeviceDetected.class);
    }
}
