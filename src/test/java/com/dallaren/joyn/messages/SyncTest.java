/*
 * Runs the app's sync adapter the way the system would and checks its effects. The badge job
 * requests a manual sync. A sync stores the partner's messages, writes a marker and badges the
 * launcher, and a 401 removes the account. Server fields land in their columns, and upsert
 * replaces stored rows. The static helpers are shared with the other message tests. join registers
 * with a partner on the server; sync binds SyncService, waits for the result, clears pending
 * requests and notifies SyncFramework's observers; store runs Room queries off the main thread.
 */
package com.dallaren.joyn.messages;

import static com.dallaren.joyn.auth.AccountUtilsKt.getFirstAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.arch.lifecycle.LiveData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;
import com.evernote.android.job.util.JobCat;
import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.data.SyncService;
import com.dallaren.joyn.data.db.MessageDao;
import com.dallaren.joyn.data.db.MessageOffline;
import com.dallaren.joyn.data.model.MembershipMessage;
import com.dallaren.joyn.data.model.MembershipOfferAdmin.MessageTypeE;
import com.dallaren.joyn.data.model.RegistrationFields;
import com.dallaren.joyn.job.BadgeUpdateJob;
import com.dallaren.joyn.job.BadgeUpdateJobKt;
import com.dallaren.joyn.start.Device;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The authority passed to startSync and used for every ShadowContentResolver status lookup in
     * these tests.
     */
    static final String AUTHORITY = "com.dallaren.joyn.datasync.provider";

    /** The user registers with the partner on the stand-in, which then sends the partner's messages. */
    static void join(int partnerId, String... fieldsAndValues) {
        Map<String, String> fields = new HashMap<>();
        // Arguments alternate name and value, for example "zipCode", "41101" becomes
        // zipCode→41101. An odd count makes the last name read past the end of the array and
        // throw.
        for (int i = 0; i < fieldsAndValues.length; i += 2) fields.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        // blockingAwait returns only once the registration completes, so a sync that follows sees
        // the partner's messages.
        JoynApp.getApi().addMembership(partnerId, new RegistrationFields(fields)).blockingAwait();
    }

    /** Kaffebaren's three messages: an offer, an information and an expired coupon. */
    public static void joinKaffebaren() {
        join(101, "firstName", "Sara", "lastName", "Berg", "email", "sara@mail.example", "acceptedTerms", "true");
    }

    /**
     * The sync framework's part, as the system does it: binds SyncService (in a new process, so
     * with no adapter yet) and starts a sync of the first account on the authority.
     */
    public static SyncResult sync(Context context) throws Exception {
        // Nulls the static adapter field so that onBind starts with no adapter, as the docstring's
        // new process would.
        Field adapter = SyncService.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        IBinder binder = Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        CompletableFuture<SyncResult> done = new CompletableFuture<>();
        // The calling uid is SYSTEM_UID only for the startSync call, and finally restores it even
        // if the call throws.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                @Override public void sendHeartbeat() {}
                // onFinished completes the future. If it never fires, get below throws a
                // TimeoutException after 30 seconds.
                @Override public void onFinished(SyncResult result) { done.complete(result); }
            }, AUTHORITY, getFirstAccount(context), new Bundle());
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        SyncResult result = done.get(30, TimeUnit.SECONDS);
        // Pending requests are zeroed before the observers are notified, so the status they can
        // read at that moment shows nothing pending.
        ShadowContentResolver.getStatus(getFirstAccount(context), AUTHORITY, true).syncRequests = 0;
        SyncFramework.syncsEnded();
        return result;
    }

    /** A launcher that shows badges: it listens for ShortcutBadger's default broadcast. */
    static void launcherWithBadges(Context context) {
        // The receiver class name is never instantiated; the package manager only needs some
        // receiver that answers the badge action.
        ComponentName receiver = new ComponentName(context.getPackageName(), "launcher.BadgeReceiver");
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(context.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The count the launcher was last given, or -1. */
    static int launcherBadge(Context context) {
        // Scans every broadcast sent so far and keeps the badge_count of the last badge update, so
        // the newest wins. If none was sent, or the extra is absent, -1 comes back.
        int count = -1;
        for (Intent sent : shadowOf((android.app.Application) context.getApplicationContext()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) count = sent.getIntExtra("badge_count", -1);
        }
        return count;
    }

    /** Room refuses the main thread. */
    static <T> T store(Callable<T> query) throws Exception {
        // Each call submits to a new single-thread executor, and get waits at most ten seconds for
        // the result.
        return Executors.newSingleThreadExecutor().submit(query).get(10, TimeUnit.SECONDS);
    }

    static MessageDao dao() {
        return JoynApp.Companion.getDb().getMessageDao();
    }

    /** J9: the badge job (as android-job runs it) requests the sync; the sync stores the new messages, writes its marker and badges the launcher. */
    @Test
    public void badgeJobRequestsTheSyncThatStoresMessagesAndBadges() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000001", "Sara", "Berg");
        Account account = getFirstAccount(device.app);
        launcherWithBadges(device.app);
        joinKaffebaren();

        BadgeUpdateJob.Companion.schedule(BadgeUpdateJobKt.DEFAULT_PERIOD);
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(BadgeUpdateJobKt.JOB_BADGE_UPDATE_JOB).iterator().next();
        int requested = ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests;
        // Runs the scheduled request the way android-job's platform service would, instead of
        // waiting for the scheduler to fire it.
        new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("test"), request.getJobId()).executeJobRequest(request, null);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        assertEquals(requested + 1, status.syncRequests);
        // The job only requests the sync, with the manual flag set; nothing has run yet.
        assertEquals(true, status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        // The requested sync is run here.
        assertFalse(sync(device.app).hasError());
        // All three messages arrive unread, so the store and the launcher badge both show three.
        assertEquals(3, (int) store(dao()::getUnreadMessagesSync));
        // The marker is kept as user data on the account.
        assertNotNull(AccountManager.get(device.app).getUserData(account, "sync.marker"));
        assertEquals(3, launcherBadge(device.app));
    }

    /** J9: a device the server no longer knows (401) loses its account at the next sync. */
    @Test
    public void unauthorisedSyncRemovesTheAccount() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000002", "Sara", "Berg");
        // After logout on the server this device is unknown, so the next sync gets a 401.
        JoynApp.getApi().logoutUser().blockingAwait();

        SyncResult result = sync(device.app);
        // The 401 is counted once in the sync's stats.
        assertEquals(1, result.stats.numAuthExceptions);
        // The account is removed after the result returns, so removal is polled.
        Device.until(() -> getFirstAccount(device.app) == null);
    }

    /** The sync's rules: the server's fields land in their columns, and upsert overwrites a stored row with the server's newer copy. */
    @Test
    public void syncMapsTheServerFieldsAndUpsertUpdatesStoredRows() throws Exception {
        Device device = new Device();
        device.signUp("46", "702000003", "Sara", "Berg");
        joinKaffebaren();
        sync(device.app);

        MembershipMessage offer = null;
        // Takes the offer from the server's list; if several messages are offers, the last one
        // wins.
        for (MembershipMessage m : JoynApp.getApi().getMessagesAndOffers(null).blockingGet()) if (m.getType() == MessageTypeE.OFFER) offer = m;
        LiveData<MessageOffline> row = dao().getMessage(offer.getId());
        // LiveData loads only while it is observed, so an empty observer keeps it active until the
        // row arrives.
        row.observeForever(m -> { });
        Device.until(() -> row.getValue() != null);
        MessageOffline stored = row.getValue();
        assertEquals(offer.getSendtAtUtc(), stored.getSentAtUtc());
        assertEquals(101, stored.getPartnerId());
        assertEquals(offer.getInstanceId(), stored.getInstanceId());
        assertEquals(MessageTypeE.OFFER, stored.getType());
        // This offer's stored contentUrl is null.
        assertNull(stored.getContentUrl());

        // read on another device: the server's copy is read now
        JoynApp.getApi().markMessageAsRead(offer.getId(), offer.getInstanceId()).blockingAwait();
        for (MembershipMessage m : JoynApp.getApi().getMessagesAndOffers(null).blockingGet()) if (m.getId().equals(offer.getId())) offer = m;
        // The row is built from the server's copy, which is now read.
        MessageOffline fresh = new MessageOffline(offer);
        store(() -> { dao().upsertAll(Collections.singletonList(fresh)); return null; });
        // The upsert replaced the unread row with the read one, so three unread become two.
        assertEquals(2, (int) store(dao()::getUnreadMessagesSync));
    }
}
