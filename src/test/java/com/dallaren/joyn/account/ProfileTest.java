/*
 * Exercises the user profile screen against the test backend via the Device helper. One test
 * enters invalid values and checks the validation toast and the field errors. It then corrects
 * them, picks a birth date, saves, and reads the user back both from the API and from a reopened
 * screen. Another test checks that a date picked before an e-mail is added survives the save. The
 * e-mail test adds, resends, confirms, promotes and deletes addresses. It reads the list rows
 * through emails and works each row's popup menu through pick.
 */
package com.dallaren.joyn.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.data.model.User;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.adapters.UserProfileEmailRecyclerAdapter;
import com.dallaren.joyn.ui.useraccount.UserAccountProfileActivity;
import com.dallaren.joyn.views.ButtonHolderView;
import com.dallaren.joyn.views.TitleTextHolderView;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J23: the profile form, saved to the stand-in and read back, and the user's e-mail addresses. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Generic findViewById: the result is cast to TitleTextHolderView, so an id of another view
     * type fails with ClassCastException at the call site.
     */
    private static TitleTextHolderView field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void profileSavedAndReadBack() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000002", "Kari", "Nordmann");
        Activity profile = device.launch(new Intent(device.app, UserAccountProfileActivity.class));
        assertEquals("Kari", field(profile, R.id.firstNameTextHolderView).getContent());
        assertEquals("+47 41000002", field(profile, R.id.phoneTextHolderView).getContent());

        // An empty first name and an 11-digit zip code are both rejected, as the two hasError
        // checks show.
        field(profile, R.id.firstNameTextHolderView).getEditText().setText("");
        field(profile, R.id.zipCodeTextHolderView).getEditText().setText("01234567890");
        profile.findViewById(R.id.btnSubmit).performClick();
        // A failed validation shows the toast and keeps the screen open instead of saving.
        assertEquals(profile.getString(R.string.validation_error), ShadowToast.getTextOfLatestToast());
        assertTrue(field(profile, R.id.firstNameTextHolderView).hasError() && field(profile, R.id.zipCodeTextHolderView).hasError());
        assertFalse(profile.isFinishing());

        field(profile, R.id.firstNameTextHolderView).getEditText().setText("Karin");
        field(profile, R.id.zipCodeTextHolderView).getEditText().setText("0155");
        // The errors are checked again only after 500 ms of device time, not at once after the
        // edit.
        device.after(Duration.ofMillis(500));
        assertFalse(field(profile, R.id.firstNameTextHolderView).hasError() || field(profile, R.id.zipCodeTextHolderView).hasError());
        field(profile, R.id.addressTextHolderView).getEditText().setText("Storgata 1");
        field(profile, R.id.cityTextHolderView).getEditText().setText("Oslo");
        profile.findViewById(R.id.dateButtonHolderView).findViewById(R.id.primaryButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        // The button shows the date as dd-MM-yyyy; the saved user below is formatted as
        // yyyy-MM-dd.
        assertEquals("01-01-1980", ((ButtonHolderView) profile.findViewById(R.id.dateButtonHolderView)).getContent());
        profile.findViewById(R.id.btnSubmit).performClick();
        device.settle();
        // A successful save closes the screen, so after settling it is destroyed.
        assertTrue(profile.isDestroyed());

        // blockingGet waits for the API call and gives the user as the server stored it.
        User saved = JoynApp.getApi().get_user().blockingGet();
        // Joining the fields with spaces lets one assertion compare all six saved fields.
        assertEquals("Karin Nordmann Storgata 1 0155 Oslo 1980-01-01", saved.getFirstName() + " " + saved.getLastName() + " "
                + saved.getStreetAddress() + " " + saved.getZipCode() + " " + saved.getCity() + " "
                + new SimpleDateFormat("yyyy-MM-dd").format(saved.getBirthDate()));
        // Reopening the screen shows that the saved values are loaded back into the form.
        profile = device.launch(new Intent(device.app, UserAccountProfileActivity.class));
        assertEquals("Karin", field(profile, R.id.firstNameTextHolderView).getContent());
        assertEquals("0155", field(profile, R.id.zipCodeTextHolderView).getContent());
        assertEquals("01-01-1980", ((ButtonHolderView) profile.findViewById(R.id.dateButtonHolderView)).getContent());
    }

    /** A birth date picked before an e-mail is added is the one saved. */
    @Test
    public void birthDatePickedBeforeAddingAnEmailIsSaved() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000012", "Kari", "Nordmann");
        Activity profile = device.launch(new Intent(device.app, UserAccountProfileActivity.class));
        profile.findViewById(R.id.dateButtonHolderView).findViewById(R.id.primaryButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // addEmail returns the front activity after submitting; getting the profile again means
        // the add screen closed.
        assertEquals(profile, addEmail(device, profile, "kari@mail.example"));
        profile.findViewById(R.id.btnSubmit).performClick();
        device.settle();
        assertEquals("1980-01-01", new SimpleDateFormat("yyyy-MM-dd").format(JoynApp.getApi().get_user().blockingGet().getBirthDate()));
    }

    /** The rows of the e-mail list: the address and P(rimary), V(erified) or U(nverified). */
    private static List<String> emails(Activity profile) {
        // The list's last child is the add-email row, so the loop stops at count - 1. Rows are
        // read from laid-out children, so child i is taken to be adapter position i.
        RecyclerView list = profile.findViewById(R.id.emailList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            int type = list.getAdapter().getItemViewType(i);
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()
                    + (type == UserProfileEmailRecyclerAdapter.TYPE_PRIMARY_EMAIL ? " P" : type == UserProfileEmailRecyclerAdapter.TYPE_OTHER_EMAIL ? " V" : " U"));
        }
        return rows;
    }

    private static Activity addEmail(Device device, Activity profile, String address) {
        RecyclerView list = profile.findViewById(R.id.emailList);
        // Clicking the last child, the add row, opens AddEmailActivity.
        list.getChildAt(list.getChildCount() - 1).performClick();
        Activity add = device.settle();
        assertEquals("AddEmailActivity", add.getClass().getSimpleName());
        ((EditText) add.findViewById(R.id.txtEmail)).setText(address);
        add.findViewById(R.id.btnSubmitEmail).performClick();
        // Returns whatever is in front after submit: the profile on success, or the add screen if
        // the address was refused.
        return device.settle();
    }

    /** Taps the address's row and the item of the menu that opens over the screen. */
    private static void pick(Device device, Activity profile, String address, int item) throws Exception {
        RecyclerView list = profile.findViewById(R.id.emailList);
        // Every row whose title matches is clicked, because the loop has no break.
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            View row = list.getChildAt(i);
            if (address.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) row.performClick();
        }
        // The popup menu opens in its own window outside the activity's view tree, so the root
        // views are read from WindowManagerGlobal's mViews by reflection, and the newest root is
        // taken as the menu.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        ListView menu = Device.find(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks the entry whose menu item id matches, passing no view and the position as
            // both position and id.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) menu.performItemClick(null, i, i);
        }
        device.settle();
    }

    @Test
    public void emailsAddedConfirmedMadePrimaryAndDeleted() throws Exception {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000003", "Kari", "Nordmann");
        Activity profile = device.launch(new Intent(device.app, UserAccountProfileActivity.class));

        Activity add = addEmail(device, profile, "kari@mail");
        // The first address is refused: the error message is visible and the add screen stays in
        // front for a second try.
        assertEquals(View.VISIBLE, add.findViewById(R.id.txtErrorMessage).getVisibility());
        ((EditText) add.findViewById(R.id.txtEmail)).setText("kari@mail.example");
        add.findViewById(R.id.btnSubmitEmail).performClick();
        assertEquals(profile, device.settle());
        assertEquals(profile, addEmail(device, profile, "kari.n@mail.example"));
        // The first address added becomes primary, and the second one stays unverified.
        assertEquals(Arrays.asList("kari@mail.example P", "kari.n@mail.example U"), emails(profile));

        Device.mailLink("kari.n@mail.example"); // the first e-mail's link, left unread
        pick(device, profile, "kari.n@mail.example", R.id.resend_email);
        // Opening the link sent after the resend confirms the address; the stream is closed at
        // once, since only the request matters.
        new URL(Device.mailLink("kari.n@mail.example")).openStream().close();
        profile.finish();
        device.settle();
        // Reopening the screen loads the list again, so the confirmed address now shows as V.
        profile = device.launch(new Intent(device.app, UserAccountProfileActivity.class));
        assertEquals(Arrays.asList("kari@mail.example P", "kari.n@mail.example V"), emails(profile));

        pick(device, profile, "kari.n@mail.example", R.id.make_primary);
        // After the switch, the former primary is listed as U.
        assertEquals(Arrays.asList("kari@mail.example U", "kari.n@mail.example P"), emails(profile));
        pick(device, profile, "kari@mail.example", R.id.delete_email);
        // button1 is the confirmation dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        device.settle();
        assertEquals(Arrays.asList("kari.n@mail.example P"), emails(profile));
    }
}
