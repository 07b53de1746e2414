/*
 * Covers the message page, MessageWebViewActivity, reached by tapping an inbox row after a sync or
 * by a link to an unknown message id. The first test checks the rendered HTML and the action bar
 * title. It then checks the read mark in the store, on the server and on the launcher badge. Last,
 * it checks how the page's WebViewClient routes a pdf link and a link on the app's own host. It
 * reuses InboxTest's row helpers and SyncTest's sync, store and launcher badge helpers.
 */
package com.dallaren.joyn.messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.data.model.MembershipMessage;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.MainActivity;
import com.dallaren.joyn.ui.message.MessageWebViewActivity;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagePageTest {

    /** J8: a tapped message shows its HTML and title, is marked read on the server and in the store with the launcher badge lowered; a pdf link opens a viewer, an own-host link the app's screen. */
    @Test
    public void messagePageShowsMarksReadAndFollowsLinks() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000013", "Sara", "Berg");
        // The badge receiver is registered before any sync runs, so it is in place before the
        // first badge update is sent.
        SyncTest.launcherWithBadges(device.app);
        SyncTest.joinKaffebaren();
        SyncTest.sync(device.app);
        MainActivity main = InboxTest.inboxTab(device);
        View inbox = main.getSupportFragmentManager().findFragmentByTag("InboxFragment").getView();
        Device.until(() -> InboxTest.rows(inbox).size() == 3);

        device.after(Duration.ofSeconds(1)); // past the click debouncer
        // Rows are matched by title rather than by position.
        for (View row : InboxTest.rows(inbox)) if (InboxTest.title(row).equals("Two for one on lattes")) row.performClick();
        Activity page = device.settle();
        assertEquals(MessageWebViewActivity.class, page.getClass());
        WebView web = page.findViewById(R.id.webView);
        assertEquals("<p>Show this offer at the counter and get two lattes for the price of one.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("Two for one on lattes", ((AppCompatActivity) page).getSupportActionBar().getTitle());
        // Three unread become two. The badge is polled because it changes after the page opens.
        Device.until(() -> SyncTest.launcherBadge(device.app) == 2);
        assertEquals(2, (int) SyncTest.store(SyncTest.dao()::getUnreadMessagesSync));
        for (MembershipMessage m : JoynApp.getApi().getMessagesAndOffers(null).blockingGet()) {
            // For each server message, isRead must be true exactly when it is the tapped one; the
            // title serves as the failure message.
            assertEquals(m.getTitle(), m.getTitle().equals("Two for one on lattes"), m.getIsRead());
        }

        // The page's client is called directly, as if a link in the page were tapped. The pdf link
        // starts an intent whose type is application/pdf.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://kaffebaren.example/menu.pdf");
        List<IntentForResult> started = device.started();
        assertEquals("application/pdf", started.get(0).intent.getType());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.joyn.app/profile");
        assertEquals("UserAccountProfileActivity", device.settle().getClass().getSimpleName());
    }

    /** J8: a link to a message the server does not have shows the server's error and closes the page. */
    @Test
    public void unknownMessageClosesThePage() {
        Device device = new Device();
        device.signUp("46", "702000014", "Sara", "Berg");
        // A random UUID cannot match any message the server holds.
        Intent link = new Intent(device.app, MessageWebViewActivity.class).setData(Uri.parse("joyn://messagesandoffers/101/offer/" + UUID.randomUUID()));
        // The page is built directly with Robolectric rather than device.launch. setup runs it
        // through create, start and resume.
        Activity page = Robolectric.buildActivity(MessageWebViewActivity.class, link).setup().get();
        // The page finishes after the server's reply, so the test polls isFinishing.
        Device.until(page::isFinishing);
        assertEquals("No such message", ShadowToast.getTextOfLatestToast());
    }
}
