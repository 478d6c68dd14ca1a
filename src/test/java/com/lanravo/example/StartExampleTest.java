package com.lanravo.example;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanravo.Host;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the example game launches the SDK against the server stand-in. Each screen it reaches
 * is printed, and the one it settles on (welcome or home) is drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExampleTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        host.start(new Intent(host.app, ExampleGameActivity.class));
        // A one-element array because the lambda can only capture effectively final locals. It
        // holds the last screen printed, so each change of screen is printed once.
        Activity[] shown = {null};
        boolean settled = host.runUntil(() -> {
            if (host.top() != shown[0]) {
                shown[0] = host.top();
                System.out.println("Screen: " + shown[0].getClass().getSimpleName());
            }
            return shown[0] instanceof WelcomeActivity || shown[0] instanceof HomeActivity;
        }, 30000);
        // Runs a second more after settling so the screen is drawn before the screenshot.
        host.runFor(1000);
        host.screenshot("target/start.png");
        System.out.println("Drawn: target/start.png");
        // Asserted last, so the screenshot is written even when the SDK never settles.
        assertTrue("the SDK reached neither welcome nor home", settled);
    }
}
