package com.dallaren.joyn.signin;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static com.dallaren.joyn.auth.AccountUtilsKt.getUserData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.data.model.Country;
import com.dallaren.joyn.data.model.User;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.MainActivity;
import com.dallaren.joyn.ui.signin.PinCodeFragment;
import com.dallaren.joyn.ui.signin.SignupActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final Device device = new Device();
    private Activity signup;

    /** A new install with a Norwegian SIM, on the sign-up screen. */
    @Before
    public void newInstall() {
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setSimCountryIso("no");
        signup = device.launch(device.launcher());
    }

    private void type(int id, String text) {
        ((EditText) signup.findViewById(id)).setText(text);
    }

    private void sendNumberAndCode(boolean right) {
        type(R.id.phoneNr, "41234567");
        signup.findViewById(R.id.btnSendPhoneNr).performClick();
        device.settle();
        String code = Device.sms("+4741234567");
        if (!right) code = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        int[] fields = {R.id.txtCode1, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4};
        for (int i = 0; i < 4; i++) type(fields[i], code.substring(i, i + 1));
        signup.findViewById(R.id.btnConfirm).performClick();
        device.settle();
    }

    /** J2: a phone number, the SMS code and a name make an account, and the app goes on to the main screen. */
    @Test
    public void newUserSignsUpAndEndsOnTheMainScreen() {
        sendNumberAndCode(true);
        type(R.id.txtFirstname, "Kari");
        type(R.id.txtSurname, "Nordmann");
        ((CheckBox) signup.findViewById(R.id.btnCheckTermsConditions)).setChecked(true);
        signup.findViewById(R.id.btnConfirm).performClick();
        device.settle();
        // The automatic search finds no membership for a new number, so sign-up ends when it gives up.
        Activity shown = device.after(Duration.ofMillis(SignupActivity.AUTOMATIC_SEARCH_TIMEOUT));

        assertTrue(shown instanceof MainActivity);
        assertEquals("41234567", getFirstAccount(shown).name);
        User user = getUserData(shown);
        assertEquals("Nordmann", user.getLastName());
        assertTrue(user.getActive());
    }

    /** A CDMA phone whose SIM gives no country and whose home operator property is empty: the country comes from the locale. */
    @Test
    @Config(qualifiers = "sv-rSE")
    public void cdmaPhoneWithoutCountryFallsBackToTheLocale() {
        ShadowTelephonyManager phone = shadowOf(device.app.getSystemService(TelephonyManager.class));
        phone.setSimCountryIso("");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        Activity again = device.launch(device.launcher());
        assertEquals("Sverige", ((Country) ((Spinner) again.findViewById(R.id.countryCode)).getSelectedItem()).getName());
    }

    /** A number that fails the country's pattern is refused on the field, and no SMS goes out. */
    @Test
    public void numberOutsideTheCountryPatternIsRefused() {
        type(R.id.phoneNr, "1234");
        signup.findViewById(R.id.btnSendPhoneNr).performClick();
        device.settle();

        assertEquals(signup.getString(R.string.Signup_validation_text), ((EditText) signup.findViewById(R.id.phoneNr)).getError().toString());
        assertNull(Device.sms("+471234"));
    }

    /** The name form refuses a missing name and an unticked terms box, and the user stays inactive. */
    @Test
    public void nameFormNeedsBothNamesAndTheTerms() {
        sendNumberAndCode(true);
        type(R.id.txtFirstname, "Kari");
        ((CheckBox) signup.findViewById(R.id.btnCheckTermsConditions)).setChecked(true);
        signup.findViewById(R.id.btnConfirm).performClick();
        device.settle();
        assertEquals(View.VISIBLE, signup.findViewById(R.id.txtErrorMessage).getVisibility());

        type(R.id.txtSurname, "Nordmann");
        ((CheckBox) signup.findViewById(R.id.btnCheckTermsConditions)).setChecked(false);
        signup.findViewById(R.id.btnConfirm).performClick();
        device.settle();
        assertEquals(View.VISIBLE, signup.findViewById(R.id.txtErrorMessage).getVisibility());
        assertFalse(JoynApp.getApi().get_user().blockingGet().getActive());
    }

    /** J2: a wrong code is refused: no account, and the code screen stays with the message. */
    @Test
    public void wrongPinIsRefused() {
        sendNumberAndCode(false);

        assertTrue(device.top() instanceof SignupActivity);
        assertTrue(((SignupActivity) signup).getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PinCodeFragment);
        assertNull(getFirstAccount(signup));
        assertEquals(signup.getString(R.string.Generic_input_validation_error), ShadowToast.getTextOfLatestToast());
    }
}
