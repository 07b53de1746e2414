/*
 * Builds and sends this SDK's API calls: device info, live events, stored events and logs,
 * metadata updates and custom events, each to an endpoint taken from the current PureConfig. Every
 * request path checks that its endpoint is set and, except postDeviceInfo, that a stored client id
 * exists, then attaches the shared header set from addCommonHeaders and hands the body to
 * RequestDispatcher. Stored events are split into chunks sized by the send policy, and each chunk
 * becomes its own request. Calls that report a PureInternalResult wrap the ApiResponse callback
 * and turn success or failure into fixed messages and codes.
 */
package com.calnevia.internal.network;

import android.text.TextUtils;

import com.calnevia.internal.Logger;
import com.calnevia.internal.PureInternal;
import com.calnevia.internal.PureInternalCallback;
import com.calnevia.internal.PureInternalResult;
import com.calnevia.internal.DeviceStateMonitor;
import com.calnevia.internal.PureConfigManager;
import com.calnevia.internal.core.ConfigListener;
import com.calnevia.internal.serialization.json.JsonSerializer;
import com.calnevia.internal.storage.StoredEntry;
import com.calnevia.internal.models.DeviceInfo;
import com.calnevia.internal.models.config.PureConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for config changes so that endpoint and send-policy lookups made after onEnabled use the
 * new config.
 */
public class EventApiClient implements ConfigListener {

    private static String API_VERSION = "v1";
    private static String TAG = "com.calnevia.internal.a.k";

    private final RequestDispatcher dispatcher;
    /**
     * Not final because onEnabled replaces it; endpoints are read from it at each call, not
     * cached.
     */
    private PureConfig config;

    public EventApiClient(RequestDispatcher dispatcher, PureConfig config) {
        this.dispatcher = dispatcher;
        this.config = config;
    }

    /**
     * Split up our events list into chunks depending on how we're jamming these up into
     * HTTP requests
     *
     * @param events Events that we'd like to chunk
     * @param limit  How many to send at a time
     * @return The list of chunked StoredEntries
     */
    private static List<StoredEntry[]> chunkEvents(StoredEntry[] events, int limit) {

        // Initial capacity for the chunk list, based on at least one event
        int chunkSize = events.length == 0 ? 1 : events.length;
        // The limit must be positive, since a zero limit divides by zero here. For example, 10
        // events with a limit of 4 reserve 10/4+1 = 3 slots, and the loop below yields exactly 3
        // chunks (i = 0, 4, 8).
        List<StoredEntry[]> result = new ArrayList<>((chunkSize / limit) + 1);
        // Copies a certain range of events
        for (int i = 0; i < events.length; i += limit) {
            // copyOfRange pads past the end with nulls, so in the example above the last chunk
            // holds two events and two nulls; RequestDispatcher.buildEventsJson skips null
            // entries.
            StoredEntry[] chunk = Arrays.copyOfRange(events, i, i + limit);
            result.add(chunk);
        }
        return result;
    }

    // Inserts the common headers we need for every request.
    HashMap<String, String> addCommonHeaders(HashMap<String, String> headers) {
        // A null map is replaced with a new one, so callers may pass null and must use the
        // returned map.
        if (null == headers) {
            headers = new HashMap<>();
        }
        // Each value is sent twice, under a snake_case key and under a hyphenated key.
        headers.put("client_id", PureInternal.getStoredClientId());
        headers.put("Client-Id", PureInternal.getStoredClientId());
        headers.put("app_id", PureInternal.getAppPackageName());
        headers.put("App-Id", PureInternal.getAppPackageName());
        headers.put("device_platform", "android");
        headers.put("Device-Platform", "android");
        // If reading the device context fails, the error is logged and the request still goes out
        // with whatever headers were set before the failure, at least the six identity and
        // platform headers above.
        try {
            headers.put("os_version", DeviceStateMonitor.getInstance().getDeviceContext().getOsSdkVersion());
            headers.put("OS-Version", DeviceStateMonitor.getInstance().getDeviceContext().getOsSdkVersion());
            headers.put("App-Version", DeviceStateMonitor.getInstance().getDeviceContext().getAppVersion());
            headers.put("SDK-Version", DeviceStateMonitor.getInstance().getDeviceContext().getSdkVersion());
            headers.put("Publisher-Id", DeviceStateMonitor.getInstance().getDeviceContext().getPublisherId());
        } catch (Exception ex) {
            Logger.error(TAG, "Error getting DeviceContextManager", ex);
        }

        return headers;
    }


    /**
     * Unlike sendDeviceInfo, this posts to the config endpoint, skips the stored-client-id check,
     * and passes the config held by PureConfigManager rather than this instance's config.
     */
    public void postDeviceInfo(DeviceInfo deviceInfo, final PureInternalCallback<ApiResponse> callback) {
        String url = config.getConfigEndpoint();
        if (null == url) {
            Logger.warn(TAG, "Endpoint not configured");
            if (null != callback) {
                callback.onCallback(null);
            }

            return;
        }

        DefaultRequestExecutor requestExecutor = new DefaultRequestExecutor();
        HashMap<String, String> headers = new HashMap<>();
        headers = addCommonHeaders(headers);
        // The body is the JSON produced by DeviceInfo.toJson, sent without retry through
        // sendObject.
        dispatcher.sendObject(requestExecutor, url, headers, deviceInfo.toJson(), callback, PureConfigManager.getCurrent().getConfig());
    }

    public void sendLiveEvent(Object data, final PureInternalCallback<ApiResponse> callback) {
        // A null endpoint makes postObject call back with null at once.
        postObject(data, config.getLiveEventEndpoint(), callback);
    }

    public void sendEvents(List<StoredEntry> events, PureInternalCallback<ApiResponse> callback) {
        // Events and logs take the same chunked path and differ only in endpoint.
        this.postEvents(events, config.getEventsEndpoint(), callback);
    }

    public void sendLogs(List<StoredEntry> logs, PureInternalCallback<ApiResponse> callback) {
        this.postEvents(logs, config.getLogsEndpoint(), callback);
    }

    public void sendDeviceInfo(DeviceInfo deviceInfo, PureInternalCallback<ApiResponse> callback) {
        new StoredEntry().setJson(JsonSerializer.serialize(deviceInfo).toString());
        // postObject passes the DeviceInfo to RequestDispatcher, which serializes it with
        // JsonSerializer because it is not already a JSON type.
        this.postObject(deviceInfo, config.getDeviceInfoEndpoint(), callback);
    }

    public void updateMetadata(String type, JSONObject metadata, final PureInternalCallback<PureInternalResult> callback){

        // A null or empty type never reaches the network; the callback gets failure code 7.
        if(type == null || TextUtils.equals(type,"")){
            if(callback!=null) {
                callback.onCallback(new PureInternalResult(false, "Missing type",7));
            }
            return;
        }


        // The request body has the shape {"type": type, "payload": metadata}.
        JSONObject metadataObj= new JSONObject();
        try {
            // If building the body fails, the callback gets code 8, and execution still goes on to
            // the post below.
            metadataObj.put("type",type);
        } catch (JSONException e) {
            if(callback!=null) {
                callback.onCallback(new PureInternalResult(false, "Error adding type to JSON",8));
            }
        }
        try {
            metadataObj.put("payload",metadata);
        } catch (JSONException e) {
            if(callback!=null) {
                callback.onCallback(new PureInternalResult(false, "Error adding payload to JSON",8));
            }
        }

        // sendObject reports a failed request as a null response, so the null check below treats
        // both a null response and a non-success response as failure (code 6); success gives code
        // 4.
        this.postObject(metadataObj, config.getAssociateMetadataEndpoint(),new PureInternalCallback<ApiResponse>() {
            @Override
            public void onCallback(ApiResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ApiResponse response) {

                if(response!=null && response.isSuccess()) {
                    if(callback!=null) {
                        callback.onCallback(new PureInternalResult(true, "Metadata updated",4));
                    }
                }else{
                    if(callback!=null) {
                        callback.onCallback(new PureInternalResult(false, "Couldn't update metadata. Check connection.",6));
                    }
                }
            }
        });

    }


    /**
     * Same flow as updateMetadata, but posts to the custom event endpoint and reports code 3 on
     * success and code 5 on failure.
     */
    public void sendCustomEvent(String eventName, JSONObject payload, final PureInternalCallback<PureInternalResult> callback){

        if(eventName == null || TextUtils.equals(eventName,"")){
            if(callback!=null) {
                callback.onCallback(new PureInternalResult(false, "Missing type",7));
            }
            return;
        }


        JSONObject object= new JSONObject();
        try {
            object.put("type",eventName);
        } catch (JSONException e) {
            if(callback!=null) {
                callback.onCallback(new PureInternalResult(false, "Error adding type to JSON",8));
            }
        }
        try {
            object.put("payload",payload);
        } catch (JSONException e) {
            if(callback!=null) {
                callback.onCallback(new PureInternalResult(false, "Error adding payload to JSON",8));
            }
        }

        this.postObject(object, config.getCustomEventEndpoint(),new PureInternalCallback<ApiResponse>() {
            @Override
            public void onCallback(ApiResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ApiResponse response) {

                if(response!=null && response.isSuccess()) {
                    if(callback!=null) {
                        callback.onCallback(new PureInternalResult(true, "Event added",3));
                    }
                }else{
                    if(callback!=null) {
                        callback.onCallback(new PureInternalResult(false, "Couldn't send event. Check connection.",5));
                    }
                }
            }
        });

    }


    /**
     * The callback is passed to every chunk, so it can fire once per chunk; with an empty list no
     * chunk is sent and it never fires.
     */
    private void postEvents(List<StoredEntry> events, String endpoint, final PureInternalCallback<ApiResponse> callback) {
        if (null == endpoint) {
            Logger.warn(TAG, "Endpoint not configured");
            if (null != callback) {
                callback.onCallback(null);
            }

            return;
        }

        // Without a stored client id, nothing is sent and the callback receives null.
        if (null == PureInternal.getStoredClientId()) {
            if (null != callback) {
                callback.onCallback(null);
            }
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        // One header map is built once and shared by all chunk requests.
        headers = addCommonHeaders(headers);

        for (StoredEntry[] eventsChunk : chunkEvents(
                events.toArray(new StoredEntry[events.size()]), config.getSendPolicy().getMaxEventsOnWifi())) {
            if (null != eventsChunk && eventsChunk.length > 0) {
                DefaultRequestExecutor requestExecutor = new DefaultRequestExecutor();
                // Each chunk gets its own executor and, in the dispatcher, its own retry count.
                dispatcher.sendEvents(requestExecutor, endpoint, headers, eventsChunk, callback, config);
            }
        }
    }

    /**
     * Shared guard-and-send path for single objects; a null object passes both guards but sends
     * nothing and never invokes the callback.
     */
    private void postObject(Object object, String endpoint, PureInternalCallback<ApiResponse> callback) {
        if (null == endpoint) {
            Logger.warn(TAG, "Endpoint not configured");
            if (null != callback) {
                callback.onCallback(null);
            }

            return;
        }

        if (null == PureInternal.getStoredClientId()) {
            if (null != callback) {
                callback.onCallback(null);
            }
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers = addCommonHeaders(headers);

        if (null != object) {
            // Send it off if it's valid!
            DefaultRequestExecutor requestExecutor = new DefaultRequestExecutor();
            dispatcher.sendObject(requestExecutor, endpoint, headers, object, callback, config);
        }
    }

    @Override
    public void onEnabled(PureConfig config) {
        // Later requests pick up the new endpoints and send policy.
        this.config = config;
    }

    @Override
    public void onDisabled(PureConfig config) {
    }
}
