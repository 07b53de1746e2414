package com.calnevia.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.calnevia.internal.Logger;
import com.calnevia.internal.PureConfigManager;
import com.calnevia.internal.PureInternal;
import com.calnevia.internal.PureInternalCallback;
import com.calnevia.internal.PureInternalResult;
import com.calnevia.internal.models.BleEntry;
import com.calnevia.internal.models.LogEntry;
import com.calnevia.internal.models.WifiEntry;
import com.calnevia.internal.network.EventApiClient;
import com.calnevia.internal.network.RequestDispatcher;
import com.calnevia.internal.serialization.json.JsonSerializer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's data: settings kept in the PROX_SETTINGS preferences, and the sightings and log lines
 * waiting to be sent, which it sends through its EventApiClient.
 */
public class ProxManager {

    private static final String TAG = "DataCacheManager";
    private static volatile ProxManager instance;

    private final List<StoredEntry> events = new CopyOnWriteArrayList<>();
    private final List<StoredEntry> logs = new CopyOnWriteArrayList<>();
    private EventApiClient apiClient;

    public static ProxManager getInstance() {
        if (instance == null) {
            synchronized (ProxManager.class) {
                if (instance == null) {
                    instance = new ProxManager();
                }
            }
        }
        return instance;
    }

    private SharedPreferences settings() {
        return PureInternal.getContext().getSharedPreferences("PROX_SETTINGS", Context.MODE_PRIVATE);
    }

    public Boolean isEnabled() {
        return settings().getBoolean("PROX_ENABLED", false);
    }

    public void setEnabled(Boolean enabled) {
        settings().edit().putBoolean("PROX_ENABLED", enabled).apply();
    }

    /**
     * A random UUID made on first use and kept for the installation.
     */
    public synchronized String getClientId() {
        String clientId = settings().getString("PROX_CLIENT_ID", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            settings().edit().putString("PROX_CLIENT_ID", clientId).apply();
        }
        return clientId;
    }

    /** Epoch milliseconds of the last full initialization, 0 before the first. */
    public Long getLastInit() {
        return settings().getLong("PROX_LAST_INIT", 0L);
    }

    public void recordInit() {
        settings().edit().putLong("PROX_LAST_INIT", System.currentTimeMillis()).apply();
    }

    /** The last config the server sent, as JSON text, or null. */
    public String getConfig() {
        return settings().getString("PROX_CONFIG", null);
    }

    public void setConfig(String json) {
        settings().edit().putString("PROX_CONFIG", json).apply();
    }

    public synchronized EventApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new EventApiClient(new RequestDispatcher(), PureConfigManager.getInstance().getConfig());
            PureConfigManager.getInstance().addConfigListener(apiClient);
        }
        return apiClient;
    }

    /** Sends a custom event. */
    public void putJson(String name, JSONObject data, PureInternalCallback<PureInternalResult> callback) {
        getApiClient().sendCustomEvent(name, data, callback);
    }

    /** Sends metadata of the given type. */
    public void postJson(String type, JSONObject payload, PureInternalCallback<PureInternalResult> callback) {
        getApiClient().updateMetadata(type, payload, callback);
    }

    public void addWifi(WifiEntry entry) {
        addEvent(JsonSerializer.serialize(entry));
    }

    public void addBeacon(BleEntry entry) {
        addEvent(JsonSerializer.serialize(entry));
    }

    public void addLocation(Location location) {
        try {
            addEvent(new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("time", location.getTime()));
        } catch (JSONException e) {
            Logger.warn(TAG, "Unable to store location", e);
        }
    }

    public void addEvent(JSONObject event) {
        events.add(new StoredEntry().setJson(event.toString()));
    }

    public void addLogEntry(LogEntry entry) {
        logs.add(new StoredEntry().setJson(JsonSerializer.serialize(entry).toString()));
    }

    /** The stored sightings waiting to be sent. */
    public List<StoredEntry> getEvents() {
        return new ArrayList<>(events);
    }

    /** Forgets entries that were sent or that the server refused. */
    public void removeEntries(StoredEntry[] sent) {
        List<StoredEntry> entries = Arrays.asList(sent);
        events.removeAll(entries);
        logs.removeAll(entries);
    }

    /** Sends the stored sightings and log lines; each is removed once the server has it. */
    public void flush() {
        getApiClient().sendEvents(getEvents(), null);
        getApiClient().sendLogs(new ArrayList<>(logs), null);
    }
}
