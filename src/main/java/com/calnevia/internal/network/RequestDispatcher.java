package com.calnevia.internal.network;

import com.calnevia.internal.Logger;
import com.calnevia.internal.PureInternalCallback;
import com.calnevia.internal.storage.ProxManager;
import com.calnevia.internal.storage.StoredEntry;
import com.calnevia.internal.serialization.json.ConfigList;
import com.calnevia.internal.serialization.json.JsonSerializer;
import com.calnevia.internal.models.config.PureConfig;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends stored events and in-memory objects as JSON through a RequestExecutor. Stored events are
 * deleted only after a success or a 400 reply. When retries run out they stay in storage.
 */
public final class RequestDispatcher {

  private static final String TAG = "a";

  // In order to know whether we've done more than the set number of retries, we're going to keep
  // track of retries with this private class.
  class RetryState {
    int attempts = 0;
    int retryLimit = 0;

    /**
     * The limit is read once, so a config change does not affect a send already in progress.
     */
    RetryState(PureConfig config) {
      this.retryLimit = config.getSendPolicy().getRetryLimit();
    }

    void recordAttempt() {
      ++attempts;
    }

    /**
     * An attempt is counted after each failure, so retryLimit is the total number of sends. With a
     * limit of 3, failures bring attempts to 1 and 2 (retry) and then 3 (stop), for three sends. A
     * limit of 0 or 1 means exactly one send.
     */
    Boolean shouldRetry() {
      return (attempts < retryLimit);
    }
  }

  /**
   * Sends a list of StoredEntry (events) to our API. Failed requests other than bad requests are
   * retried up to the configured retry limit.
   *
   * @param requestExecutor to execute calls
   * @param url to send the events to
   * @param headers to attach to request
   * @param events to send
   * @param callback to call when task completes
   * @param config from the pub
   */
  void sendEvents(
      RequestExecutor requestExecutor,
      String url,
      HashMap<String, String> headers,
      StoredEntry[] events,
      final PureInternalCallback<ApiResponse> callback,
      PureConfig config) {
    // Each batch gets its own RetryState. It is then shared by every recursive retry of that
    // batch.
    sendEventsWithRetry(
        requestExecutor, url, headers, events, callback, config, new RetryState(config));
  }

  /**
   * On a retry the body is rebuilt from the same events, and the same url, headers and config are
   * reused.
   */
  void sendEventsWithRetry(
      RequestExecutor requestExecutor,
      final String url,
      HashMap<String, String> headers,
      final StoredEntry[] events,
      final PureInternalCallback<ApiResponse> callback,
      PureConfig config,
      final RetryState retryState) {
    requestExecutor.execute(
        url,
        buildEventsJson(events),
        headers,
        config,
        new ResponseCallback() {
          @Override
          public void onResponse(HttpRequest request, ApiResponse response) {
            Logger.info(TAG, String.format("Successful request to %s", url));
            // Remove sent events
            if (events!=null)
              ProxManager.getInstance().removeEntries(events);
            if (null != callback) {
              callback.onCallback(response);
            }
          }
        },
        new ResponseCallback() {
          @Override
          public void onResponse(HttpRequest request, ApiResponse response) {
            Logger.warn(
                TAG,
                String.format("Failed to request %s", url),
                new RuntimeException(response.getErrorMessage(), response.getError()));
            // Only status 400 ends a batch early. Any other failure uses up one attempt and is
            // retried while attempts remain.
            if (response.getStatusCode() == 400) {
              // A bad request is not retried: drop the events.
              if (events!=null)
                ProxManager.getInstance().removeEntries(events);
              if (null != callback) {
                callback.onCallback(response);
              }

            } else {
              // Increment retries
              retryState.recordAttempt();
              if (retryState.shouldRetry()) {
                // Retry the events.
                sendEventsWithRetry(
                    requestExecutor, url, headers, events, callback, config, retryState);
              } else {
                // They're out of retries so just call back and fail.
                if (null != callback) {
                  callback.onCallback(response);
                }
              }
            }
          }
        });
  }

  /**
   * Sends an object directly from memory up to our API. This call WILL NOT RETRY.
   *
   * @param requestExecutor to use to execute calls
   * @param url to send the object to
   * @param headers to attach to request
   * @param object to send
   * @param callback to call when task completes
   * @param config from the pub
   */
  void sendObject(
      RequestExecutor requestExecutor,
      String url,
      HashMap<String, String> headers,
      Object object,
      final PureInternalCallback<ApiResponse> callback,
      PureConfig config) {
    sendObjectWithRetry(
        requestExecutor, url, headers, object, callback, config, new RetryState(config));
  }

  /**
   * JSON-like types already produce JSON from toString(). Anything else goes through
   * JsonSerializer.
   */
  private String toJsonString(Object object) {
    if (object instanceof JsonSerializer
        || object instanceof ConfigList
        || object instanceof JSONObject
        || object instanceof JSONArray) {
      return object.toString();
    } else {
      return JsonSerializer.serialize(object).toString();
    }
  }

  void sendObjectWithRetry(
      RequestExecutor requestExecutor,
      final String url,
      HashMap<String, String> headers,
      final Object object,
      final PureInternalCallback<ApiResponse> callback,
      PureConfig config,
      final RetryState retryState) {

    requestExecutor.execute(
        url,
        toJsonString(object),
        headers,
        config,
        new ResponseCallback() {
          @Override
          public void onResponse(HttpRequest request, ApiResponse response) {
            Logger.info(TAG, String.format("Successful request to %s", url));
            if (null != callback) {
              callback.onCallback(response);
            }
          }
        },
        new ResponseCallback() {
          @Override
          public void onResponse(HttpRequest request, ApiResponse response) {
            Logger.warn(
                TAG,
                String.format("Failed to request %s", url),
                new RuntimeException(response.getErrorMessage(), response.getError()));

            // The failed response itself is not passed on. Callers only ever see null on failure.
            if (null != callback) {
              callback.onCallback(null);
            }
          }
        });
  }

  /**
   * A null array gives a null body. An empty array, or one holding only nulls, gives { "events":
   * []}.
   */
  private String buildEventsJson(StoredEntry[] events) {
    if (null == events) {
      return null;
    }

    StringBuilder json = new StringBuilder();
    for (StoredEntry entry : events) {
      if (null != entry) {
        // Add a , if it's not the first entry
        if (json.length() > 0) {
          json.append(",");
        }

        json.append(entry.toJson());
      }
    }

    // The prefix is inserted after the loop because the comma test relies on the builder being
    // empty before the first entry.
    json.insert(0, "{ \"events\": [");
    json.append("]}");

    return json.toString();
  }
}
