package com.dallaren.joyn.start;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the backend stand-in, then the app from the manifest's launcher
 * intent as on a new install. Prints the activities started, the one that shows and its texts,
 * and draws the screen into target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    /** J1: with no account the launcher intent goes through SplashActivity and MainActivity to sign-up. */
    @Test
    public void newInstallShowsSignUp() throws Exception {
        Device device = new Device();
        Activity shown = device.launch(device.launcher());
        System.out.println("Backend stand-in: " + Device.server.baseUrl());
        System.out.println("Started: " + String.join(" -> ", device.history));
        System.out.println("Showing: " + shown.getClass().getSimpleName());
        for (String text : Device.texts(shown)) System.out.println("  " + text);
        Device.screenshot(shown, "target/start-screen.png");
        System.out.println("Screen: target/start-screen.png");

        assertEquals(Arrays.asList("SplashActivity", "MainActivity", "SignupActivity"), device.history);
        assertNull(getFirstAccount(shown));
    }
}
