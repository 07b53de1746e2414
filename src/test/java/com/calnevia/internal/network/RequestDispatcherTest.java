/*
 * Checks whether RequestDispatcher sends a batch of stored events again, keeps it or drops it,
 * depending on the answer it gets, and what EventApiClient does when no client id exists.
 * FixedStatus gives every request the same status and counts the requests. Each test stores an
 * event through the shared ProxManager singleton and sends it as a batch of one entry, with a
 * retry limit of 3 from the config. Every answer the caller hears is collected in one list. The
 * test then checks the send count, that list and whether the event is still stored.
 */
package com.calnevia.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnevia.internal.PureInternal;
import com.calnevia.internal.models.config.PureConfig;
import com.calnevia.internal.storage.ProxManager;
import com.calnevia.internal.storage.StoredEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Which answers make RequestDispatcher send a batch of stored events again, keep it or drop it.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {

    /** Answers every request with one status and counts the requests. */
    private static class FixedStatus implements RequestExecutor {
        /**
         * The status is fixed at construction, so a test can never see a later attempt succeed.
         */
        final int status;
        /**
         * Counts every call to execute, so a test can tell how many attempts the dispatcher made
         * for one batch.
         */
        int sends;

        FixedStatus(int status) {
            this.status = status;
        }

        @Override
        public void execute(String url, String body, HashMap<String, String> headers, PureConfig config,
                            ResponseCallback onSuccess, ResponseCallback onFailure) {
            sends++;
            // The response's own isSuccess picks the callback, so the status alone decides which
            // branch the dispatcher sees.
            ApiResponse response = new ApiResponse.Builder().setStatusCode(status).setBody("{}").build();
            (response.isSuccess() ? onSuccess : onFailure).onResponse(null, response);
        }
    }

    /**
     * This retryLimit of 3 is why a batch answered with 503 is sent exactly three times in the
     * first test.
     */
    private final PureConfig config = new PureConfig(new JSONObject("{\"sendPolicy\": {\"retryLimit\": 3}}"));
    /**
     * Collects every answer given to the caller's callback, so each test can check how many
     * answers came and which ones.
     */
    private final List<ApiResponse> answers = new ArrayList<>();

    public RequestDispatcherTest() throws Exception {
    }

    /**
     * Adds the event through the shared ProxManager, then finds its entry by searching the stored
     * entries' JSON for the name; each test uses its own name, so the search matches only that
     * test's entry.
     */
    private StoredEntry storedEvent(String name) throws Exception {
        ProxManager.getInstance().addEvent(new JSONObject().put("name", name));
        for (StoredEntry entry : ProxManager.getInstance().getEvents()) {
            if (entry.toJson().contains(name)) {
                return entry;
            }
        }
        throw new AssertionError(name + " not stored");
    }

    private void send(FixedStatus executor, StoredEntry event) {
        // FixedStatus ignores the URL, so the address only has to be well formed and nothing is
        // contacted.
        new RequestDispatcher().sendEvents(executor, "http://127.0.0.1:9/events", new HashMap<String, String>(),
                new StoredEntry[]{event}, answers::add, config);
    }

    @Test
    public void failedBatchIsSentUpToTheRetryLimitAndKept() throws Exception {
        StoredEntry event = storedEvent("retried");
        FixedStatus executor = new FixedStatus(503);
        send(executor, event);
        // Three sends for one batch, but the caller hears a single answer, the last 503, and the
        // entry stays stored.
        assertEquals(3, executor.sends);
        assertEquals(1, answers.size());
        assertEquals(503, answers.get(0).getStatusCode());
        assertTrue(ProxManager.getInstance().getEvents().contains(event));
    }

    @Test
    public void badRequestDropsTheBatchWithoutRetry() throws Exception {
        StoredEntry event = storedEvent("refused");
        FixedStatus executor = new FixedStatus(400);
        send(executor, event);
        // A 400 gets one send and no retry, and the entry is removed from the store.
        assertEquals(1, executor.sends);
        assertEquals(1, answers.size());
        assertFalse(ProxManager.getInstance().getEvents().contains(event));
    }

    @Test
    public void withoutClientIdNothingIsSentAndTheCallerHearsNullOnce() throws Exception {
        // The SDK has no context here (no Play services), so no client id.
        assertNull(PureInternal.getStoredClientId());
        // The config gives only the two endpoint URLs, which are needed by sendEvents and
        // sendLiveEvent.
        EventApiClient client = new EventApiClient(new RequestDispatcher(), new PureConfig(new JSONObject(
                "{\"endpoints\": {\"events\": \"http://127.0.0.1:9/events\", \"liveEvent\": \"http://127.0.0.1:9/live\"}}")));
        client.sendEvents(Collections.singletonList(storedEvent("early")), answers::add);
        client.sendLiveEvent(new JSONObject(), answers::add);
        // List equality checks both the count and the order: each call answers exactly once, with
        // null.
        assertEquals(Arrays.asList(null, null), answers);
    }
}
