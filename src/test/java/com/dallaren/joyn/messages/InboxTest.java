/*
 * Exercises the message list on the main screen's inbox tab and on a partner's message screen. It
 * covers pull to refresh, the type filter tabs, the tab's unread badge, long-press deletion and
 * the per-partner view opened from a card. The helpers read views directly: inboxTab opens the
 * tab, rows takes the RecyclerView's current children, title reads a row's title, and badge
 * searches a hierarchy for the count drawable. Tests join a partner on the server and run
 * SyncTest.sync to fill the store. Because the list updates after background work, they poll with
 * Device.until. Deletions are confirmed against the server's list through JoynApp.getApi().
 */
package com.dallaren.joyn.messages;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import berlin.volders.badger.CountBadge;
import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.cards.CardsKt;
import com.dallaren.joyn.data.model.MembershipMessage;
import com.dallaren.joyn.data.model.MembershipOfferAdmin.MessageTypeE;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.MainActivity;
import com.dallaren.joyn.ui.partner.PartnerMessageActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /** The main screen on the inbox tab. */
    static MainActivity inboxTab(Device device) {
        MainActivity main = (MainActivity) device.launch(device.launcher());
        // The tab index comes from MainActivity.Tab, and settle runs afterwards so the
        // InboxFragment exists before callers look it up by tag.
        main.getTabHost().setCurrentTab(MainActivity.Tab.INBOX.getIndex());
        device.settle();
        return main;
    }

    /** Opens the first card of the carousel, then its tile of the type, as a person taps them. */
    public static Activity cardTile(Device device, String type) {
        device.launch(device.launcher());
        // Index 0 is the first card of the carousel. settle returns whichever screen ends up on
        // top after the tile tap.
        CardsKt.openCard(device, 0);
        CardsKt.tapTile(device, type);
        return device.settle();
    }

    /** The count badge on a tab. */
    static CountBadge badge(View view) {
        // A match needs both the tabBadge id and a CountBadge drawable.
        if (view.getId() == R.id.tabBadge && ((ImageView) view).getDrawable() instanceof CountBadge) return (CountBadge) ((ImageView) view).getDrawable();
        // Searches depth-first and returns the first badge found. For a view that is not a
        // ViewGroup the loop condition fails at once, so the search of that branch yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CountBadge found = badge(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Reads the attached child views rather than the adapter, so only rows currently laid out are
     * counted.
     */
    static List<View> rows(View screen) {
        RecyclerView list = screen.findViewById(R.id.messageList);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.messageTitle)).getText().toString();
    }

    /** J7: pull to refresh syncs a new partner's messages in; the filters, the expired label, the tab's unread badge, and a long press deleting on the server and in the store. */
    @Test
    public void inboxRefreshesFiltersAndDeletes() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000011", "Sara", "Berg");
        Account account = getFirstAccount(device.app);
        MainActivity main = inboxTab(device);
        View inbox = main.getSupportFragmentManager().findFragmentByTag("InboxFragment").getView();
        // A new account that has joined no partner has no messages, so the list starts empty.
        assertTrue(rows(inbox).isEmpty());

        SyncTest.joinKaffebaren();
        SwipeRefreshLayout swipe = inbox.findViewById(R.id.swipeRefresh);
        // Passing true creates the status record if it is missing, so there is a baseline count to
        // compare with after the refresh.
        int requested = ShadowContentResolver.getStatus(account, SyncTest.AUTHORITY, true).syncRequests;
        swipe.setRefreshing(true);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter, so
        // reflection fetches it and calls onRefresh as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh only adds one sync request; it runs nothing, which is why SyncTest.sync
        // follows.
        assertEquals(requested + 1, ShadowContentResolver.getStatus(account, SyncTest.AUTHORITY).syncRequests);
        SyncTest.sync(device.app);
        // All three of partner 101's messages start unread, so the list and the tab badge both
        // reach three.
        Device.until(() -> rows(inbox).size() == 3);
        // SyncTest.sync ends by calling SyncFramework.syncsEnded, and the spinner must be off once
        // the rows are in.
        assertFalse(swipe.isRefreshing());
        CountBadge badge = badge(main.getWindow().getDecorView());
        assertEquals(3, badge.getCount());

        TabLayout filters = inbox.findViewById(R.id.tabMessagesLayout);
        // Tab 1 leaves two rows. Because both sides of the assertion are booleans, a row's expired
        // label must be visible exactly when its title is Summer coupon.
        filters.getTabAt(1).select();
        Device.until(() -> rows(inbox).size() == 2);
        for (View row : rows(inbox)) {
            assertEquals(title(row).equals("Summer coupon"), row.findViewById(R.id.includeExpiredLabel).getVisibility() == View.VISIBLE);
        }
        // Tab 2 leaves a single row, the information message.
        filters.getTabAt(2).select();
        Device.until(() -> rows(inbox).size() == 1 && title(rows(inbox).get(0)).equals("New opening hours"));

        // The long press opens a confirmation dialog, and pressing its positive button confirms
        // the delete.
        rows(inbox).get(0).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The only row under this filter is gone, and the unread badge drops from three to two.
        Device.until(() -> rows(inbox).isEmpty() && badge.getCount() == 2);
        List<String> onServer = new ArrayList<>();
        // getMessagesAndOffers(null) fetches the server's whole list, so the delete must have
        // reached the server as well as the store.
        for (MembershipMessage m : JoynApp.getApi().getMessagesAndOffers(null).blockingGet()) onServer.add(m.getTitle());
        assertFalse(onServer.contains("New opening hours"));
        assertEquals(2, onServer.size());
    }

    /** The sync framework tells of the sync's end on its own thread: the inbox's spinner is cleared on the main thread. */
    @Test
    public void syncEndReportedOnAnotherThreadClearsTheSpinner() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000013", "Sara", "Berg");
        View inbox = inboxTab(device).getSupportFragmentManager().findFragmentByTag("InboxFragment").getView();
        SwipeRefreshLayout swipe = inbox.findViewById(R.id.swipeRefresh);
        // The spinner is turned on by hand; no refresh was started.
        swipe.setRefreshing(true);
        // Zero pending requests is the state SyncTest.sync sets before it calls syncsEnded, so
        // this test repeats the same conditions.
        ShadowContentResolver.getStatus(getFirstAccount(device.app), SyncTest.AUTHORITY, true).syncRequests = 0;
        // syncsEnded runs on a pool thread, and get waits up to ten seconds for every observer to
        // return.
        CompletableFuture.runAsync(SyncFramework::syncsEnded).get(10, TimeUnit.SECONDS);
        // Right after the observers return, the spinner is still on, so the view was not changed
        // on that thread.
        assertTrue("not touched from the sync framework's thread", swipe.isRefreshing());
        // The spinner clears only once the main looper runs the posted work.
        Device.until(() -> !swipe.isRefreshing());
    }

    /** Opened on the offers, the inbox marks the offers tab, and the first tab shows them all. */
    @Test
    public void openedOnATypeTheTabsFollow() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000014", "Sara", "Berg");
        SyncTest.joinKaffebaren();
        SyncTest.sync(device.app);
        // Opens partner 101's message screen, with OFFER as the type and the inbox tab's activity
        // as the starting context.
        Activity inbox = device.launch(PartnerMessageActivity.Companion.create(inboxTab(device), 101, MessageTypeE.OFFER));
        Device.until(() -> rows(inbox.getWindow().getDecorView()).size() == 2);
        TabLayout filters = inbox.findViewById(R.id.tabMessagesLayout);
        // Two rows match the offers, and the offers type selects tab position 1.
        assertEquals(1, filters.getSelectedTabPosition());
        filters.getTabAt(0).select();
        // Tab 0 drops the filter and shows all three messages.
        Device.until(() -> rows(inbox.getWindow().getDecorView()).size() == 3);
    }

    /** A delete confirmed after an earlier one removed a row above it deletes the message it was asked for. */
    @Test
    public void deleteConfirmedAfterAnEarlierOneDeletesItsOwnMessage() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000015", "Sara", "Berg");
        SyncTest.joinKaffebaren();
        SyncTest.sync(device.app);
        View inbox = inboxTab(device).getSupportFragmentManager().findFragmentByTag("InboxFragment").getView();
        Device.until(() -> rows(inbox).size() == 3);
        String second = title(rows(inbox).get(1));
        rows(inbox).get(1).performLongClick();
        // The dialog for the second row is kept open and left unanswered for now.
        AlertDialog later = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String first = title(rows(inbox).get(0));
        // A second dialog, for the first row, is opened and confirmed first, so every row below it
        // moves up one place.
        rows(inbox).get(0).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> rows(inbox).size() == 2);
        // Confirming the kept dialog now must delete the message it was opened for, not the one
        // that has moved into its old position.
        later.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.until(() -> rows(inbox).size() == 1);
        List<String> onServer = new ArrayList<>();
        for (MembershipMessage m : JoynApp.getApi().getMessagesAndOffers(null).blockingGet()) onServer.add(m.getTitle());
        // Neither title may remain on the server.
        assertFalse(onServer.contains(first) || onServer.contains(second));
    }

    /** J18: the card page's Inbox tile opens that partner's messages only. */
    @Test
    public void cardInboxTileShowsThatPartnersMessages() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000012", "Sara", "Berg");
        SyncTest.joinKaffebaren();
        // Joins a second partner, 102, with its own registration fields, so the synced store holds
        // messages from two partners.
        SyncTest.join(102, "firstName", "Sara", "lastName", "Berg", "zipCode", "41101", "consent:club", "true");
        SyncTest.sync(device.app);

        Activity shown = cardTile(device, "Inbox");
        assertEquals(PartnerMessageActivity.class, shown.getClass());
        // getRootView gives the window's root, from which rows() can find the list.
        View inbox = shown.findViewById(R.id.messageList).getRootView();
        // Three rows here, and the winter sale title must be absent from them.
        Device.until(() -> rows(inbox).size() == 3);
        List<String> titles = new ArrayList<>();
        for (View row : rows(inbox)) titles.add(title(row));
        assertFalse(titles.contains("Early access: winter sale"));
    }
}
