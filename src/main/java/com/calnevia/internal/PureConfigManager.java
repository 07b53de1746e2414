package com.calnevia.internal;

import com.calnevia.internal.core.ConfigListener;
import com.calnevia.internal.models.DeviceInfo;
import com.calnevia.internal.models.config.GatherPolicy;
import com.calnevia.internal.models.config.PureConfig;
import com.calnevia.internal.network.ApiResponse;
import com.calnevia.internal.scheduler.SchedulerManager;
import com.calnevia.internal.storage.ProxManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the config the server sent last (kept across restarts by ProxManager) and fetches a new
 * one by posting the device info to the config endpoint.
 */
public class PureConfigManager {

    private static final String TAG = "ConfigManager";
    private static volatile PureConfigManager instance;

    private volatile PureConfig config;
    private volatile SchedulerManager schedulerManager;
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<>();

    public static PureConfigManager getInstance() {
        if (instance == null) {
            synchronized (PureConfigManager.class) {
                if (instance == null) {
                    instance = new PureConfigManager(ProxManager.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * The config manager if it exists yet, else null.
     */
    public static PureConfigManager getCurrent() {
        return instance;
    }

    public static boolean isDebugEnabled() {
        return BuildConfig.DEBUG_LOGS;
    }

    private PureConfigManager(ProxManager proxManager) {
        config = new PureConfig(parse(proxManager.getConfig()));
    }

    private static JSONObject parse(String json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            Logger.warn(TAG, "Unreadable config", e);
            return new JSONObject();
        }
    }

    public PureConfig getConfig() {
        return config;
    }

    public GatherPolicy getGatherPolicy() {
        return config.getGatherPolicy();
    }

    /** The config, whose getIsKillSwitched tells whether the server has stopped tracking. */
    public PureConfig getKillSwitch() {
        return config;
    }

    public long getMinInitInterval() {
        return config.getMinInitInterval();
    }

    /**
     * Sightings are kept only while the server allows tracking and the app may read location.
     */
    public boolean isValidLocation() {
        return !config.getIsKillSwitched() && PermissionChecker.getInstance().hasAnyLocationPermission();
    }

    public void setSchedulerManager(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    public void addConfigListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Posts the device info to the config endpoint and takes the answer as the new config. The
     * callback gets the config in force afterwards: the old one when the fetch failed.
     */
    public void updateConfig(final ProxManager proxManager, final PureInternalCallback callback) {
        DeviceInfo deviceInfo = DeviceStateMonitor.getInstance().getDeviceInfo();
        proxManager.getApiClient().postDeviceInfo(deviceInfo, new PureInternalCallback<ApiResponse>() {
            @Override
            public void onCallback(ApiResponse response) {
                if (response != null && response.isSuccess()) {
                    try {
                        apply(new PureConfig(new JSONObject(response.getBody())));
                        proxManager.setConfig(response.getBody());
                    } catch (JSONException e) {
                        Logger.warn(TAG, "Config answer is not JSON", e);
                    }
                }
                if (callback != null) {
                    callback.onCallback(config);
                }
            }
        });
    }

    private void apply(PureConfig updated) {
        config = updated;
        Logger.setLogPolicy(updated.getLogPolicy());
        for (ConfigListener listener : listeners) {
            if (updated.getIsKillSwitched()) {
                listener.onDisabled(updated);
            } else {
                listener.onEnabled(updated);
            }
        }
        // The server's kill switch stops the scans at once; the enabled state is kept.
        if (updated.getIsKillSwitched() && schedulerManager != null) {
            schedulerManager.cancelAll();
        }
    }
}
