/*
 * Checks what the two Firebase services do. A received message makes the app request a manual sync
 * of the account, and a token refresh sends Firebase's current token to the server.
 * pushTokenOnServer reads the server's stored token by reflection.
 */
package com.dallaren.joyn.messages;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.content.ContentResolver;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.dallaren.joyn.push.MyFirebaseInstanceIDService;
import com.dallaren.joyn.push.MyFirebaseMessagingService;
import com.dallaren.joyn.start.Device;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** J10: a push message requests a manual sync of the account; a new token goes to the server with api/device/activity. */
    @Test
    public void pushRequestsASyncAndANewTokenReachesTheServer() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000021", null, null); // verified, before the name form sends a token
        Account account = getFirstAccount(device.app);

        // Passing true creates the status record if it is missing, so the count has a baseline.
        int requested = ShadowContentResolver.getStatus(account, SyncTest.AUTHORITY, true).syncRequests;
        // An empty RemoteMessage is enough for the sync request to be made.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage());
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, SyncTest.AUTHORITY);
        assertEquals(requested + 1, status.syncRequests);
        // The request must carry the manual flag in its extras.
        assertEquals(true, status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        // Before the refresh the server has no token for this number, so the later match can only
        // come from onTokenRefresh.
        assertNull(pushTokenOnServer("+46702000021"));
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token reaches the server after onTokenRefresh returns, so the test polls until the
        // server's copy equals Firebase's token.
        Device.until(() -> token.equals(pushTokenOnServer("+46702000021")));
    }

    /** The push token the stand-in holds for the number's device. */
    private static String pushTokenOnServer(String msisdn) {
        // Walks the server object's private devices map and returns the pushToken of the first
        // entry whose msisdn matches, or null if none matches. A missing field or a failed access
        // becomes an IllegalStateException, which fails the test.
        try {
            Field devices = Device.server.getClass().getDeclaredField("devices");
            devices.setAccessible(true);
            for (Object d : ((Map<?, ?>) devices.get(Device.server)).values()) {
                Field number = d.getClass().getDeclaredField("msisdn"), token = d.getClass().getDeclaredField("pushToken");
                number.setAccessible(true);
                token.setAccessible(true);
                if (msisdn.equals(number.get(d))) return (String) token.get(d);
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
