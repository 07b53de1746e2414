/*
 * Drives the user settings screen on a signed-up test device and checks that switches, region and
 * account deletion reach the app's API. Each test builds its own Device, signs up its own number
 * and launches UserSettingsActivity. It then clicks views and dialogs directly, calling
 * device.settle() before reading views or the API. A region change passes through a list dialog
 * and then a confirmation dialog whose yes button stays disabled until its box is ticked. Deletion
 * ends the process, so System.exit is caught under a temporary SecurityManager.
 */
package com.dallaren.joyn.account;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.data.model.RegistrationFields;
import com.dallaren.joyn.data.model.UserSettings;
import com.dallaren.joyn.network.RetrofitApi;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.useraccount.UserSettingsActivity;
import com.dallaren.joyn.views.ButtonHolderView;

import java.security.Permission;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J24: notification switches, the region and the account's deletion, each saved to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * getContent on this holder gives the region name the row currently shows.
     */
    private static ButtonHolderView region(Activity settings) {
        return settings.findViewById(R.id.regionButtonHolderView);
    }

    @Test
    public void switchesAndRegionSaved() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000004", "Kari", "Nordmann");
        RetrofitApi.JoynApi api = JoynApp.getApi();
        // Adds a membership before launch so the partner list has a first row, which is the only
        // row used below.
        api.addMembership(103, new RegistrationFields(Collections.singletonMap("membershipNumber", "BK1"))).blockingAwait();
        Activity settings = device.launch(new Intent(device.app, UserSettingsActivity.class));
        assertEquals("Norge", region(settings).getContent());
        SwitchCompat system = settings.findViewById(R.id.notifications_joyn_radio);
        RecyclerView partners = settings.findViewById(R.id.partnerList);
        SwitchCompat partner = partners.getChildAt(0).findViewById(R.id.radio);
        assertTrue(system.isChecked() && partner.isChecked() && partner.getText().toString().equals("Bokklubben"));

        // Nothing is saved explicitly, so the settings read back below show what each switch click
        // sent on its own.
        system.performClick();
        device.settle();
        ((SwitchCompat) partners.getChildAt(0).findViewById(R.id.radio)).performClick();
        device.settle();
        // The check reads the values back from the API, not from the screen.
        UserSettings saved = api.getUserSettings().blockingGet();
        assertFalse(saved.getReceiveSystemNotifications() || saved.getPartnerNotifications()[0].getRecieveNotifications());

        settings.findViewById(R.id.regionButtonHolderView).findViewById(R.id.primaryButton).performClick();
        // Takes item 0 of the region list; the rest of the test expects that choice to give
        // Sverige and country code 46.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse("confirmed only with the box ticked", confirm.findViewById(R.id.yesDialogButton).isEnabled());
        // Opening the terms before ticking the box should show the terms of the region just
        // chosen.
        confirm.findViewById(R.id.view_tac).performClick();
        WebView terms = device.settle().findViewById(R.id.webView);
        assertTrue("the chosen region's terms", shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("Your details go to a partner"));
        // Back from the terms screen leaves the confirmation dialog open, so its views are used
        // again below.
        device.top().onBackPressed();
        device.settle();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.findViewById(R.id.yesDialogButton).performClick();
        device.settle();
        assertEquals("Sverige", region(settings).getContent());
        assertEquals("46", api.getUserSettings().blockingGet().getCountryCode());
        // The region change also records the latest terms as accepted.
        assertTrue("the region's terms accepted", api.get_user().blockingGet().getHasApprovedLatestTac());
    }

    /** A region change the server does not take leaves the region shown and held as it was. */
    @Test
    public void regionKeptWhenItsChangeFails() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000008", "Kari", "Nordmann");
        Activity settings = device.launch(new Intent(device.app, UserSettingsActivity.class));
        assertEquals("Norge", region(settings).getContent());
        // Logging out on the server makes the region change below fail.
        JoynApp.getApi().logoutUser().blockingAwait();

        settings.findViewById(R.id.regionButtonHolderView).findViewById(R.id.primaryButton).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);
        confirm.findViewById(R.id.yesDialogButton).performClick();
        device.settle();
        // After the refused change the row still shows the region it showed before.
        assertEquals("Norge", region(settings).getContent());
    }

    /** After a language change the settings screen, recreated once more (turned), still reports the change. */
    @Test
    public void languageChangeReportedAfterAnotherRecreation() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000009", "Kari", "Nordmann");
        ((UserSettingsActivity) device.launch(new Intent(device.app, UserSettingsActivity.class))).reapplyConfig(Locale.US);
        device.settle().recreate();
        Activity settings = device.settle();
        settings.finish();
        // The result code set for the language change must carry over into the instance made by
        // the second recreation.
        assertEquals(UserSettingsActivity.LANGUAGE_CHANGED, shadowOf(settings).getResultCode());
    }

    @Test
    public void accountDeletedAfterConfirmation() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000005", "Kari", "Nordmann");
        Activity settings = device.launch(new Intent(device.app, UserSettingsActivity.class));
        settings.findViewById(R.id.remove_user).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertFalse("deleted only with the box ticked", confirm.findViewById(R.id.yesDialogButton).isEnabled());
        ((CheckBox) confirm.findViewById(R.id.checkbox)).setChecked(true);

        // The app ends its process once the account is gone; the test keeps its JVM and notes the exit.
        AtomicInteger exit = new AtomicInteger(-1);
        // The manager in place before is kept so the finally block can put it back whatever the
        // click does.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission leaves the rest of the run unaffected by this manager.
            @Override public void checkPermission(Permission perm) {
            }

            // Records the exit status and throws ThreadDeath instead of letting the JVM end.
            // ThreadDeath is an Error, so handlers that catch Exception do not stop it.
            @Override public void checkExit(int status) {
                exit.set(status);
                throw new ThreadDeath();
            }
        });
        try {
            confirm.findViewById(R.id.yesDialogButton).performClick();
            // Waits until checkExit has recorded a status, since -1 means no exit yet.
            Device.until(() -> exit.get() >= 0);
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, exit.get());
        assertTrue(settings.isFinishing());
        assertNull(getFirstAccount(device.app));
        // Signing up the same number again gives a user with no first name, so the old account is
        // gone on the server.
        assertNull("signed up again, the number is a new user", device.signUp("47", "41000005", null, null).getFirstName());
    }
}
