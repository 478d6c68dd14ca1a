package com.lanravo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanravo.Host;
import com.lanravo.Lanravo;
import com.lanravo.LanravoControlCenter;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.storage.LanravoUserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The loading chain's choice of the next screen (LoadingActivity.shouldShowWelcomeActivity) for a
 * player who already has an account, its progress bar, and the requirements listeners that wait
 * for the settings at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    @Rule
    public final Host host = new Host();

    /** Leaves the SDK by Back, launches it again from the game and returns its loading screen. */
    private LoadingActivity relaunch(Class<? extends Activity> next) {
        // Back from the top SDK screen returns to the game.
        host.top().onBackPressed();
        assertTrue(host.runUntilTop(ExampleGameActivity.class, 10000));
        Lanravo.launch(host.top());
        assertTrue(host.runUntilTop(LoadingActivity.class, 30000));
        // The loading screen is kept before it hands over, because its progress bar is what the
        // caller checks afterwards.
        LoadingActivity loading = (LoadingActivity) host.top();
        assertTrue("no " + next.getSimpleName() + "; top is " + host.top(), host.runUntilTop(next, 30000));
        return loading;
    }

    @Test
    public void signedInPlayerSeesWelcomeUntilPlayingOnThenGoesStraightHome() {
        host.start(new Intent(host.app, ExampleGameActivity.class));
        assertTrue(host.runUntilTop(WelcomeActivity.class, 60000));
        String userId = LanravoUserPreferences.instance(host.app).getUser().getId();

        // Left at the welcome screen: the next launch shows it again, for the same account.
        relaunch(WelcomeActivity.class);
        assertEquals(userId, LanravoUserPreferences.instance(host.app).getUser().getId());
        host.runFor(300);
        host.top().findViewById(R.id.welcome_play).performClick();
        assertTrue(host.runUntilTop(HomeActivity.class, 10000));
        host.runFor(500);

        // Once played on, the next launch goes home with the bar full.
        LoadingActivity loading = relaunch(HomeActivity.class);
        assertEquals(userId, LanravoUserPreferences.instance(host.app).getUser().getId());
        // The bar and its text must agree: 100 and "100%".
        assertEquals(100, ((ProgressBar) loading.findViewById(R.id.loading_progress_bar)).getProgress());
        assertEquals("100%", ((TextView) loading.findViewById(R.id.loading_progress)).getText().toString());
    }

    @Test
    public void requirementsListenersHearOfTheSettingsOnceTheyAreStored() {
        // Created before the game starts so the listener is registered before the settings arrive
        // and cannot miss them.
        LanravoControlCenter.create(host.app);
        LanravoControlCenter center = LanravoControlCenter.get();
        List<Boolean> heard = new ArrayList<>();
        center.addRequirementsListener(() -> heard.add(center.hasLaunchRequirements()));
        host.start(new Intent(host.app, ExampleGameActivity.class));
        assertTrue(host.runUntilTop(WelcomeActivity.class, 60000));
        // Exactly one call, and by then hasLaunchRequirements is already true: listeners run only
        // after the settings are stored.
        assertEquals(Collections.singletonList(true), heard);
    }
}
