package com.dallaren.joyn.signin;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static com.dallaren.joyn.auth.AccountUtilsKt.getUserData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.MainActivity;
import com.dallaren.joyn.ui.TaCWebActivity;
import com.dallaren.joyn.ui.signin.SignupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsGateTest {
    private final Device device = new Device();
    private Activity terms;

    /** A stored user who has verified the number but not yet accepted the terms starts the app. */
    @Before
    public void userWithoutTheTerms() {
        device.signUp("47", "91234567", null, null);
        terms = device.launch(device.launcher());
        assertTrue(terms instanceof TaCWebActivity);
    }

    /** J4: accepting marks the terms accepted on the server and in the stored user, and the main screen stays. */
    @Test
    public void acceptingTheTerms() {
        Device.until(() -> terms.findViewById(R.id.accept).isEnabled());
        terms.findViewById(R.id.accept).performClick();
        Activity shown = device.settle();

        assertTrue(shown instanceof MainActivity);
        assertEquals(Boolean.TRUE, getUserData(shown).getHasApprovedLatestTac());
        assertEquals(Boolean.TRUE, JoynApp.getApi().get_user().blockingGet().getHasApprovedLatestTac());
    }

    /** J4, J27: cancelling logs the user out: no account stays, and sign-up opens. */
    @Test
    public void cancellingLogsOut() {
        terms.findViewById(R.id.cancel).performClick();
        Activity shown = device.settle();

        assertTrue(shown instanceof SignupActivity);
        assertNull(getFirstAccount(shown));
        assertNull(getUserData(shown));
    }
}
