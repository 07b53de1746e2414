/*
 * Tests the app's account Authenticator directly. While no account exists, addAccount answers with
 * an intent that opens sign-up. Once Device has signed a user up, it answers with an empty bundle.
 */
package com.dallaren.joyn.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;

import com.dallaren.joyn.auth.Authenticator;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.signin.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemAccountTest {

    /** J3: the system's "add account" opens sign-up while the device has no account, and nothing once it has one. */
    @Test
    public void addAccountOpensSignUpOnlyWithoutAnAccount() {
        Device device = new Device();
        Authenticator authenticator = new Authenticator(device.app);
        // The response wraps a null binder; the test reads only the bundle that addAccount
        // returns.
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse((IAccountAuthenticatorResponse) null);
        Intent intent = authenticator.addAccount(response, "com.dallaren.joyn", "JOYN", null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SignupActivity.class.getName(), intent.getComponent().getClassName());

        device.signUp("47", "41234567", "Kari", "Nordmann");
        // Checks that sign-up handed the new account's name back to the account manager.
        assertEquals("the account handed back", "41234567", device.signIn.resultBundle().getString(AccountManager.KEY_ACCOUNT_NAME));
        // An empty bundle once an account exists: no intent, so nothing opens.
        assertTrue(authenticator.addAccount(response, "com.dallaren.joyn", "JOYN", null, null).isEmpty());
    }
}
