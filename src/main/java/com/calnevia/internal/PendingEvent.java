package com.calnevia.internal;

import org.json.JSONObject;

/**
 * A createEvent or associateMetadata call made before initialization, kept until it is replayed.
 */
class PendingEvent {

    final boolean isCreateEvent;
    final String name;
    final JSONObject data;
    final boolean force;
    final PureInternalCallback<PureInternalResult> callback;

    PendingEvent(boolean isCreateEvent, String name, JSONObject data, boolean force,
                 PureInternalCallback<PureInternalResult> callback) {
        this.isCreateEvent = isCreateEvent;
        this.name = name;
        this.data = data;
        this.force = force;
        this.callback = callback;
    }
}
