/*
 * Drives deep links through a simulated Device and asserts which screens are shown and the order
 * recorded in device.history. Custom-scheme and web links arrive as VIEW intents, and in-app links
 * are handed straight to NavigationComponent.handleDeepLink. Each test signs up its own number and
 * joins partner 101 on the server first, so there are messages and a card to open. The last test
 * calls only DeepLinkEndPoint.getEndPoint and launches nothing.
 */
package com.dallaren.joyn.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dallaren.joyn.R;
import com.dallaren.joyn.push.NavigationComponent;
import com.dallaren.joyn.push.NavigationComponent.DeepLinkEndPoint;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.message.MessageWebViewActivity;
import com.dallaren.joyn.ui.partner.CardActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /** J10: a message link goes through DeepLinkingHostActivity to the inbox with the message on top, fetched from the server as the store lacks it. */
    @Test
    public void messageLinkOpensTheMessageOverTheInbox() {
        Device device = new Device();
        device.signUp("46", "702000031", "Sara", "Berg");
        SyncTest.joinKaffebaren();

        // No SyncTest.sync runs before this link, so the local store holds no messages when the
        // page opens.
        Activity shown = device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("joyn://messagesandoffers/101/offer/a1e0c7d2-1f3b-4e59-8c2a-7d6e5f4a3b01")));
        assertEquals("DeepLinkingHostActivity", device.history.get(0));
        assertEquals("MainActivity", device.history.get(1));
        assertEquals("MessageWebViewActivity", shown.getClass().getSimpleName());
        // The WebView is filled after the message arrives, so the test polls until
        // loadDataWithBaseURL has been called before reading its data.
        Device.until(() -> shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>Show this offer at the counter and get two lattes for the price of one.</p>",
                shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
    }

    /** J10: a web card link opens the main screen, which opens that card once the cards are in. */
    @Test
    public void webCardLinkOpensTheCard() {
        Device device = new Device();
        device.signUp("46", "702000032", "Sara", "Berg");
        SyncTest.joinKaffebaren();

        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.mainhost.example/cards/3f1c2a5e-7d4b-4c61-9a0e-5b8d2f6c1a01")));
        // The card screen appears only after the cards load, so two seconds are let pass before
        // the newest activity is read.
        Activity shown = device.after(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("DeepLinkingHostActivity", "MainActivity", "CardActivity"), device.history);
        assertEquals(CardActivity.class, shown.getClass());
    }

    /** J10: an in-app link to a stored message, then one to a partner's membership, opens it over the current screen. */
    @Test
    public void inAppLinksOpenTheMessageAndTheMembership() throws Exception {
        Device device = new Device();
        // Unlike the first test, this one starts from the launcher and syncs, so the linked
        // message is already in the store.
        device.signUpFromLauncher("46", "702000033", "Sara", "Berg");
        SyncTest.joinKaffebaren();
        SyncTest.sync(device.app);
        Activity main = device.launch(device.launcher());

        // The link is handled from main, so the message screen is expected to open over it.
        new NavigationComponent(main, Uri.parse("https://www.joyn.app/messages/a1e0c7d2-1f3b-4e59-8c2a-7d6e5f4a3b02"), false, false, null).handleDeepLink();
        Activity message = device.settle();
        assertEquals(MessageWebViewActivity.class, message.getClass());
        Device.until(() -> shadowOf((WebView) message.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>We now open at 06:30 on weekdays.</p>", shadowOf((WebView) message.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        // The message is closed and a second is let pass, so the next link is handled from the
        // main screen again.
        message.finish();
        device.after(Duration.ofSeconds(1));

        new NavigationComponent(main, Uri.parse("https://www.joyn.app/memberships/103"), false, false, null).handleDeepLink();
        device.settle();
        // Only the last two history entries are compared, because the earlier ones hold the
        // launcher, main and message screens.
        assertEquals(Arrays.asList("AddMembershipListActivity", "AddMembershipActivity"), device.history.subList(device.history.size() - 2, device.history.size()));
    }

    /** NavigationComponent's end point: by host, then by path on the two web hosts; an unknown host goes to the carousel. */
    @Test
    public void endPointChosenByHostAndPath() {
        // Each row pairs a link with the enum constant's name. valueOf turns that name into the
        // constant, and the link itself is the failure message.
        String[][] links = {
            {"joyn://messagesandoffers/101/offer/1", "MESSAGE"},
            {"joyn://app", "CAROUSEL"},
            {"https://www.nordichost.example/addMembership/12", "ADD_MEMBERSHIP"},
            {"https://www.mainhost.example/membership/12/addMembership", "ADD_MEMBERSHIP"},
            {"https://www.mainhost.example/membership/12", "CARD"},
            {"https://www.nordichost.example/cards/3f1c2a5e", "CARD"},
            {"https://www.mainhost.example/about", "CAROUSEL"},
            {"https://elsewhere.example/cards/3f1c2a5e", "CAROUSEL"},
        };
        // The same cards path on an unknown host still yields CAROUSEL, which shows that the host
        // is checked before the path.
        for (String[] link : links) {
            assertEquals(link[0], DeepLinkEndPoint.valueOf(link[1]), DeepLinkEndPoint.Companion.getEndPoint(Uri.parse(link[0])));
        }
    }
}
