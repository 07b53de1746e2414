package com.calnevia.sdk;

import com.calnevia.internal.PureInternal;
import com.calnevia.internal.PureInternalCallback;
import com.calnevia.internal.PureInternalResult;

import org.json.JSONObject;

/**
 * The app's entry to the SDK. Each call goes to PureInternal, so calls made before the SDK is
 * initialized are queued there and replayed once it is.
 */
public final class Pure {

    private Pure() {
    }

    public static boolean getIsTracking() {
        return PureInternal.getInternalIsEnabled();
    }

    public static void startTracking() {
        PureInternal.enableWithoutCallback();
    }

    public static void stopTracking() {
        PureInternal.disableWithoutCallback();
    }

    /**
     * Delivers the client id, a UUID string kept for this installation.
     */
    public static void getClientId(final PureCallback<String> callback) {
        PureInternal.getClientId(new PureInternalCallback<PureInternalResult>() {
            @Override
            public void onCallback(PureInternalResult result) {
                // Code 15 carries the id in the message field.
                callback.onCallback(result.getMessage());
            }
        });
    }

    /**
     * Sends {"type": type, "payload": payload} to the metadata endpoint. While tracking is off it
     * sends nothing and answers code 9.
     */
    public static void associateMetadata(String type, JSONObject payload, final PureCallback<PureResult> callback) {
        PureInternal.associateMetadata(type, payload, false, new PureInternalCallback<PureInternalResult>() {
            @Override
            public void onCallback(PureInternalResult result) {
                callback.onCallback(result);
            }
        });
    }
}
