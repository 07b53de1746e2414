/*
 * Signs up through Device, opens MainActivity's third tab and checks that the user's full name and
 * formatted phone number are shown. It then clicks each account button in turn, checking by simple
 * class name which activity opened, finishing it and waiting past the click debouncer. Finally it
 * logs out through the confirmation dialog and checks that exactly one SignupActivity started and
 * that no account is left.
 */
package com.dallaren.joyn.account;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import com.dallaren.joyn.R;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.MainActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J22: the third tab shows the stored user and opens the account's screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Test
    public void showsTheUserAndOpensEachScreen() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000001", "Kari", "Nordmann");
        MainActivity main = (MainActivity) device.launch(device.launcher());
        main.getTabHost().setCurrentTab(2);
        device.settle();
        List<String> texts = Device.texts(main);
        // Passing the text list as the message prints everything that was shown if either text is
        // missing.
        assertTrue(texts.toString(), texts.contains("Kari Nordmann") && texts.contains("+47 41000001"));

        // buttons and screens are parallel: the button at index i must open screens.get(i).
        int[] buttons = {R.id.profile, R.id.settings, R.id.support, R.id.feedback};
        List<String> screens = Arrays.asList("UserAccountProfileActivity", "UserSettingsActivity", "SupportActivity", "FeedbackActivity");
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Activity shown = device.settle();
            assertEquals(screens.get(i), shown.getClass().getSimpleName());
            shown.finish();
            // past the click debouncer's 700 ms
            assertEquals(main, device.after(Duration.ofSeconds(1)));
        }

        // The history size before logout marks where to slice, so only the activities started
        // after it are compared.
        int before = device.history.size();
        main.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("SignupActivity", device.settle().getClass().getSimpleName());
        // Exactly one new entry is allowed, so a sign-up screen started twice fails the test.
        assertEquals("sign-up started once", Arrays.asList("SignupActivity"), device.history.subList(before, device.history.size()));
        // After logout, getFirstAccount must find no account for the app.
        assertNull(getFirstAccount(device.app));
    }
}
