/*
 * Carries the device's state for the config request. toJson hands the whole object to
 * JsonSerializer, which writes one key per instance field and drops null fields, so each field's
 * name is its JSON key and each unset boxed value is left out. Most fields are fixed at
 * construction, but seven can be changed afterwards, so the same object can be sent again with
 * fresh values.
 */
package com.calnevia.internal.models;

import com.calnevia.internal.serialization.json.JsonSerializer;

/**
 * The device as the config server sees it. Sent field by field as JSON.
 */
public class DeviceInfo {

    /**
     * Boxed, so a null leaves the key out of the JSON. The setter takes a primitive, so once it is
     * set the value can no longer go back to null.
     */
    private Boolean trackingEnabled;
    private final String packageName;
    private final String advertisingId;
    /**
     * A primitive, unlike the boxed flags, so it is always written, with false included.
     */
    private final boolean adIdLimited;
    private final String simMcc;
    private final String simMnc;
    private final String osName;
    /**
     * Kept as text, so it goes out as a JSON string, not a number.
     */
    private final String sdkInt;
    private final String osVersion;
    private final String model;
    private final String manufacturer;
    private final String appVersion;
    private final String sdkVersion;
    private String location;
    private String configUrl;
    private final Boolean activityRecognition;
    private Boolean locationServicesEnabled;
    private Boolean bluetoothEnabled;
    private final String locale;
    private final String userAgent;
    private final boolean externalStorageRemovable;
    private final String externalStorageState;
    /**
     * Both stay null, and so absent from the JSON, until their setters run, because the
     * constructor does not take them.
     */
    private Integer epochTimestamp;
    private Integer batteryPercentage;

    public DeviceInfo(Boolean trackingEnabled, String packageName, String advertisingId, boolean adIdLimited,
                      String simMcc, String simMnc, String osName, String sdkInt, String osVersion, String model,
                      String manufacturer, String appVersion, String sdkVersion, String location, String configUrl,
                      Boolean activityRecognition, Boolean locationServicesEnabled, Boolean bluetoothEnabled,
                      String locale, String userAgent, boolean externalStorageRemovable, String externalStorageState) {
        this.trackingEnabled = trackingEnabled;
        this.packageName = packageName;
        this.advertisingId = advertisingId;
        this.adIdLimited = adIdLimited;
        this.simMcc = simMcc;
        this.simMnc = simMnc;
        this.osName = osName;
        this.sdkInt = sdkInt;
        this.osVersion = osVersion;
        this.model = model;
        this.manufacturer = manufacturer;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.location = location;
        this.configUrl = configUrl;
        this.activityRecognition = activityRecognition;
        this.locationServicesEnabled = locationServicesEnabled;
        this.bluetoothEnabled = bluetoothEnabled;
        this.locale = locale;
        this.userAgent = userAgent;
        this.externalStorageRemovable = externalStorageRemovable;
        this.externalStorageState = externalStorageState;
    }

    public Integer getEpochTimestamp() {
        return epochTimestamp;
    }

    public void setEpochTimestamp(Integer epochTimestamp) {
        this.epochTimestamp = epochTimestamp;
    }

    public Integer getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(Integer batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setBluetoothEnabled(boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }

    /**
     * Unlike the other flag setters it takes a Boolean, so passing null removes the key from the
     * next JSON.
     */
    public void setLocationServicesEnabled(Boolean locationServicesEnabled) {
        this.locationServicesEnabled = locationServicesEnabled;
    }

    /**
     * The body of the config request.
     */
    public Object toJson() {
        // The serializer reads the fields by reflection, so renaming a field changes the key the
        // server receives.
        return JsonSerializer.serialize(this);
    }
}
