package com.calnevia.internal.models.config;

import com.calnevia.internal.BuildConfig;

import org.json.JSONObject;

/**
 * The SDK's settings as the config server sends them. A missing value takes the default given
 * here; an endpoint the config does not name is null, so nothing is sent there.
 */
public class PureConfig {

    /** System properties that point the SDK at other servers than the ones in BuildConfig. */
    public static final String CONFIG_URL_PROPERTY = "calnevia.config.url";
    public static final String LOG_URL_PROPERTY = "calnevia.log.url";

    private final JSONObject json;

    public PureConfig(JSONObject json) {
        this.json = json;
    }

    public boolean getIsKillSwitched() {
        return json.optBoolean("killSwitch", false);
    }

    /** In milliseconds. */
    public long getMinInitInterval() {
        return json.optLong("minInitInterval", 60000L);
    }

    /** How often the config is fetched again, in seconds. */
    public long getUpdateInterval() {
        return json.optLong("updateInterval", 3600L);
    }

    public String getPublicEncryptionKey() {
        return json.optString("publicEncryptionKey", "");
    }

    public LogPolicy getLogPolicy() {
        return new LogPolicy(json.optJSONObject("logPolicy"));
    }

    public GatherPolicy getGatherPolicy() {
        return new GatherPolicy(json.optJSONObject("gatherPolicy"));
    }

    public SendPolicy getSendPolicy() {
        return new SendPolicy(json.optJSONObject("sendPolicy"));
    }

    public ScanIntervalConfig getScanInterval() {
        return new ScanIntervalConfig(json.optJSONObject("scanInterval"));
    }

    public String getConfigEndpoint() {
        return System.getProperty(CONFIG_URL_PROPERTY, BuildConfig.CONFIG_URL);
    }

    public String getLogsEndpoint() {
        return endpoint("logs", System.getProperty(LOG_URL_PROPERTY, BuildConfig.LOG_URL));
    }

    public String getEventsEndpoint() {
        return endpoint("events", null);
    }

    public String getLiveEventEndpoint() {
        return endpoint("liveEvent", null);
    }

    public String getDeviceInfoEndpoint() {
        return endpoint("deviceInfo", null);
    }

    public String getAssociateMetadataEndpoint() {
        return endpoint("metadata", null);
    }

    public String getCustomEventEndpoint() {
        return endpoint("customEvent", null);
    }

    private String endpoint(String name, String fallback) {
        JSONObject endpoints = json.optJSONObject("endpoints");
        String url = endpoints == null ? null : endpoints.optString(name, null);
        return url != null ? url : fallback;
    }
}
