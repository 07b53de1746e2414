/*
 * Checks the Room message store and its type converters under Robolectric. One test writes an
 * unread and a read message through the DAO on a single background executor, counts the unread
 * ones, marks the unread message read and counts again. The other passes a null UUID through the
 * converters and back.
 */
package com.dallaren.joyn.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dallaren.joyn.data.db.MessageDao;
import com.dallaren.joyn.data.db.MessageOffline;
import com.dallaren.joyn.data.model.MembershipOfferAdmin.MessageTypeE;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * Each call gets a fresh random id, so two calls give two distinct messages that differ in the
     * read flag.
     */
    private static MessageOffline message(boolean read) {
        return new MessageOffline(UUID.randomUUID(), 7, 1L, "Title", null, null, null, null,
                new Date(), null, read, false, MessageTypeE.OFFER, null);
    }

    /** Room refuses the main thread; the app reaches the store from the sync thread. */
    @Test
    public void upsertCountsUnreadAndUpdateMarksRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MessageDao dao = MyDatabase.Companion.db(context).getMessageDao();
        MessageOffline unread = message(false);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // Every DAO call goes to the same single thread and is awaited with get(), so the steps
        // run in order and any failure surfaces as an ExecutionException that fails the test.
        thread.submit(() -> dao.upsertAll(Arrays.asList(unread, message(true)))).get();
        assertEquals(1, (int) thread.submit(dao::getUnreadMessagesSync).get());

        // The flag is changed only on the local object; update writes it back, taking the unread
        // count from 1 to 0.
        unread.setIsRead(true);
        thread.submit(() -> dao.update(unread)).get();
        assertEquals(0, (int) thread.submit(dao::getUnreadMessagesSync).get());
    }

    /** A null UUID is stored as SQL NULL and read back as null, not as the text "null". */
    @Test
    public void nullUuidStoredAsNull() {
        Converters converters = new Converters();
        assertNull(converters.fromString(converters.uuidToString(null)));
    }
}
