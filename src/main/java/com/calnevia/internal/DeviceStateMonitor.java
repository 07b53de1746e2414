package com.calnevia.internal;

import android.content.Context;

import com.calnevia.internal.models.DeviceInfo;

/**
 * What the SDK knows of the device and the app's state: the device info, the activity the user
 * was last seen in, and whether the app is in the foreground.
 */
public class DeviceStateMonitor {

    private static volatile DeviceStateMonitor instance;

    private final AndroidSystemInfo systemInfo;
    private final DeviceContext deviceContext;
    private volatile PureConfigManager configManager;
    private volatile int activityType = -1;
    private volatile boolean inForeground;

    public static DeviceStateMonitor getInstance() {
        if (instance == null) {
            synchronized (DeviceStateMonitor.class) {
                if (instance == null) {
                    instance = new DeviceStateMonitor(PureInternal.getContext());
                }
            }
        }
        return instance;
    }

    private DeviceStateMonitor(Context context) {
        systemInfo = new AndroidSystemInfo(context);
        deviceContext = new DeviceContext(systemInfo.getSdkVersion(), systemInfo.getAppVersion(), systemInfo.getPackageName());
    }

    public void setConfigManager(PureConfigManager configManager) {
        this.configManager = configManager;
    }

    /** A DetectedActivity type. */
    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    public DeviceContext getDeviceContext() {
        return deviceContext;
    }

    /**
     * The device info, with the battery level read now.
     */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = systemInfo.getDeviceInfo(PureInternal.isEnabled(), configManager.getConfig(), false);
        systemInfo.refreshBatteryStatus();
        info.setBatteryPercentage(Math.round(systemInfo.getBatteryFraction() * 100));
        return info;
    }

    /**
     * The versions and publisher sent with every request.
     */
    public static class DeviceContext {

        private final String osSdkVersion;
        private final String appVersion;
        private final String publisherId;

        DeviceContext(String osSdkVersion, String appVersion, String publisherId) {
            this.osSdkVersion = osSdkVersion;
            this.appVersion = appVersion;
            this.publisherId = publisherId;
        }

        public String getOsSdkVersion() {
            return osSdkVersion;
        }

        public String getAppVersion() {
            return appVersion;
        }

        /** This SDK's version. */
        public String getSdkVersion() {
            return BuildConfig.VERSION_NAME;
        }

        /** The app that publishes the SDK, by its package name. */
        public String getPublisherId() {
            return publisherId;
        }
    }
}
