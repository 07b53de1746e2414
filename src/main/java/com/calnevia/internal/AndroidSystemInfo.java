/*
 * Gathers device, battery, radio, locale, Bluetooth and location-setting facts and assembles them
 * into a DeviceInfo snapshot. The constructor reads the sticky battery intent once. It obtains the
 * telephony and Bluetooth services only when the permission checker allows, and it starts an
 * asynchronous advertising-ID lookup whose result is written to the PROX_SETTINGS shared
 * preferences. getDeviceInfo later reads that stored ID, combines it with the other getters and
 * keeps the result in cachedDeviceInfo for 60 seconds. The battery getters read the stored intent,
 * so they report the state at construction or at the latest refreshBatteryStatus call.
 */
package com.calnevia.internal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.calnevia.internal.utils.ExternalStorage;
import com.calnevia.internal.utils.TimeUtils;
import com.calnevia.internal.models.CellBaseInfo;
import com.calnevia.internal.models.DeviceInfo;
import com.calnevia.internal.models.config.PureConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class AndroidSystemInfo {
    static {
        TAG = "com.calnevia.internal.b";
        osName = "android";
        permissionDenied = "denied";
        permissionAlways = "always";
        unknownLocation = "unknown";
        undeterminedLocation = "undertermined";
        AndroidSystemInfo.highIndex = 1;
        AndroidSystemInfo.lowIndex = 2;
    }

    private static volatile AndroidSystemInfo instance = null;
    public static final String TAG;

    private final Context context;
    /**
     * Filled lazily by getPackageInfo, and stays null while the lookup fails.
     */
    private PackageInfo packageInfo;
    IntentFilter batteryFilter;
    /**
     * Snapshot of the sticky ACTION_BATTERY_CHANGED broadcast, or null if registration threw. A
     * null receiver reads the sticky intent without subscribing, so this never updates by itself.
     */
    private Intent batteryStatus;
    /**
     * Null unless the checker reports network state. Every radio getter then returns null, an
     * empty string or an empty result instead of querying.
     */
    private TelephonyManager telephonyManager;
    private final PermissionChecker permissionChecker;

    //--- bluetooth
    final BluetoothAdapter bluetoothAdapter;
    /**
     * Both Bluetooth fields are final, so every constructor branch must assign both, even if only
     * to null.
     */
    final BluetoothManager bluetoothManager;

    /**
     * Built once by getDeviceInfo and partly updated afterwards. Its epoch timestamp drives the 60
     * second reuse window.
     */
    private DeviceInfo cachedDeviceInfo = null;
    private static String osName;
    private static String permissionDenied;
    private static String permissionAlways;
    private static String unknownLocation;
    private static String undeterminedLocation;
    /**
     * Static, so one value is shared by all instances; it is null until setUserAgent is called.
     */
    private static String userAgent;
    private static short highIndex;
    private static short lowIndex;

    /**
     * Looks the package up once and caches it. A NameNotFoundException leaves the field null, so
     * the next call tries again and getAppVersion reports Unknown meanwhile.
     */
    PackageInfo getPackageInfo() {
        if(this.packageInfo == null) {
            try {
                this.packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                this.packageInfo = null;
            }
        }

        return this.packageInfo;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public AndroidSystemInfo(Context context) {
        // Uses the shared PermissionChecker. The other constructor accepts any checker, including
        // null, in which case no telephony or Bluetooth service is obtained.
        this(context, PermissionChecker.getInstance());
    }

    AndroidSystemInfo(Context context, PermissionChecker permissionChecker) {
        this.context = context;

        // A failed battery registration is only logged; batteryStatus stays null and the battery
        // getters fall back to -1.
        try {
            this.batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            this.batteryStatus = context.registerReceiver(null, this.batteryFilter);
        } catch (Exception e) {
            Logger.warn(TAG, "Unable to register batteryStatusIntent", e);
        }

        this.permissionChecker = permissionChecker;
        if(permissionChecker != null && permissionChecker.hasNetworkState()) {
            try {
                this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Exception e) {
                Logger.error(TAG, "Unable to register telephonyManager", e);
            }
        }

        // BluetoothManager exists from API 18 (JELLY_BEAN_MR2). Older devices, and devices without
        // BLE support or Bluetooth permission, get null for both fields, and isBluetoothEnabled
        // then returns false.
        if(permissionChecker != null && permissionChecker.hasBluetoothLe() && permissionChecker.hasBluetoothPermission()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                this.bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
                if(this.bluetoothManager != null) {
                    this.bluetoothAdapter = this.bluetoothManager.getAdapter();
                } else {
                    this.bluetoothAdapter = null;
                }
            } else {
                this.bluetoothManager = null;
                this.bluetoothAdapter = null;
            }
        } else {
            this.bluetoothManager = null;
            this.bluetoothAdapter = null;
        }

        // Starts the lookup without waiting. The ID reaches preferences only after the background
        // task finishes, so a getDeviceInfo call right after construction can still find no stored
        // key.
        fetchAdvertisingId();
    }

    /**
     * Replaces the snapshot with the current sticky battery intent; call it before the battery
     * getters to get fresh values. Unlike the constructor, it does not catch exceptions from
     * registerReceiver.
     */
    void refreshBatteryStatus() {
        this.batteryStatus = this.context.registerReceiver(null, this.batteryFilter);
    }

    @SuppressLint("MissingPermission")
    public boolean isBluetoothEnabled() {
        if(this.permissionChecker == null || !this.permissionChecker.hasBluetoothPermission()) {
            return false;
        } else if(!this.permissionChecker.hasBluetoothLe()) {
            return false;
        } else if(this.bluetoothAdapter == null) {
            return false;
        } else {
           return this.bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Returns null only when context is null. Any exception escaping the inner steps yields false.
     */
    public Boolean isLocationServicesEnabled() {
        if(this.context == null) {
            return null;
        } else {
            try {
                Boolean enabled = null;
                // From KitKat the LocationManager decides: the result is true if either the GPS or
                // the network provider is enabled. Only if that lookup throws does the
                // LOCATION_MODE setting decide.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int mode;
                    try {
                        mode = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                        // A missing setting counts as LOCATION_MODE_OFF, so the fallback then
                        // reports false.
                        mode = Settings.Secure.LOCATION_MODE_OFF;
                    }

                    try {
                        LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
                        enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception e) {
                        Logger.error("AndroidSystemInfo", "Unable to get location manager", e);
                    }

                    // enabled is still null only when the LocationManager step threw, for example
                    // because getSystemService returned null.
                    if(enabled == null) {
                        enabled = mode != Settings.Secure.LOCATION_MODE_OFF;
                    }
                } else {
                    // Before KitKat this setting lists the enabled providers, and any non-empty
                    // value such as gps counts as enabled.
                    enabled = !TextUtils.isEmpty(Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
                }

                return enabled;
            } catch (Exception e) {
                Logger.error("AndroidSystemInfo", "Unable to get location services", e);
                return false;
            }
        }
    }

    /**
     * Runs only when Google Play services report SUCCESS; otherwise nothing is fetched and earlier
     * stored values stay. The blocking AdvertisingIdClient call runs on an AsyncTask background
     * thread, and the result is written to preferences on the main thread in onPostExecute. The
     * context comes from PureInternal, not from the instance.
     */
    private static void fetchAdvertisingId() {
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PureInternal.getContext()) == ConnectionResult.SUCCESS) {
            (new AsyncTask<Void, Void, Pair<String, Boolean>>() {
                protected Pair<String, Boolean> doInBackground(Void... params) {
                    AdvertisingIdClient.Info adInfo = null;

                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(PureInternal.getContext());
                    } catch (GooglePlayServicesNotAvailableException e) {
                        Logger.error(AndroidSystemInfo.TAG, "Advertising ID failed", e);
                    } catch (GooglePlayServicesRepairableException e) {
                        Logger.error(AndroidSystemInfo.TAG, "Advertising ID failed", e);
                    } catch (IOException e) {
                        Logger.error(AndroidSystemInfo.TAG, "Advertising ID failed", e);
                    }

                    // These defaults mean a failed lookup, where adInfo is null and getId throws,
                    // yields a null ID with limited tracking true.
                    String aaid = null;
                    boolean optout = true;

                    try {
                        aaid = adInfo.getId();
                        optout = adInfo.isLimitAdTrackingEnabled();
                    } catch (Exception e) {
                        Logger.error(AndroidSystemInfo.TAG, "Advertising ID failed", e);
                    }

                    return new Pair(aaid, optout);
                }

                protected void onPostExecute(Pair<String, Boolean> result) {
                    this.storeAdvertisingInfo(result);
                }

                // A null or empty ID leaves any earlier stored ID in place, while the limited flag
                // is overwritten every time, with true after a failed lookup. apply writes
                // asynchronously.
                protected void storeAdvertisingInfo(Pair<String, Boolean> result) {
                    SharedPreferences sharedPreferences = PureInternal.getContext().getSharedPreferences("PROX_SETTINGS", Context.MODE_PRIVATE);
                    android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                    if(result.first != null && !result.first.isEmpty()) {
                        editor.putString("PROX_ADVERTISING_KEY", result.first);
                    }

                    if(result.second != null) {
                        editor.putBoolean("PROX_ADID_LIMITED_KEY", result.second);
                    } else {
                        editor.putBoolean("PROX_ADID_LIMITED_KEY", false);
                    }

                    editor.apply();
                }
            }).execute();
        }
    }

    /**
     * Returns null until a lookup has stored an ID.
     */
    private String getStoredAdvertisingKey() {
        SharedPreferences sharedPreferences = PureInternal.getContext().getSharedPreferences("PROX_SETTINGS", Context.MODE_PRIVATE);
        return sharedPreferences.getString("PROX_ADVERTISING_KEY", null);
    }

    /**
     * Defaults to false when no lookup has completed.
     */
    private Boolean getStoredAdIdLimited() {
        SharedPreferences sharedPreferences = PureInternal.getContext().getSharedPreferences("PROX_SETTINGS", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("PROX_ADID_LIMITED_KEY", false);
    }

    /**
     * Builds language_country from the default locale: language en and country US give en_US, and
     * a locale without a country gives en_.
     */
    String getLocale() {
        try {
            String country = Locale.getDefault().getCountry();
            return Locale.getDefault().getLanguage() + "_" + country;
        } catch (Exception e) {
            Logger.warn(TAG, "Unable to get Advertising ID", e);
            return null;
        }
    }

    String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns the BatteryManager status constant from the snapshot. It returns -1 when there is no
     * snapshot, when the extra is missing or when reading fails.
     */
    int getBatteryStatus() {
        try {
            return this.batteryStatus == null?-1:this.batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        } catch (Exception e) {
            Logger.error(TAG, "getBatteryStatus", e);
            return -1;
        }
    }

    /**
     * Returns the plug source from the snapshot (0 means on battery), or -1 when it is
     * unavailable.
     */
    int getPluggedType() {
        try {
            return this.batteryStatus == null?-1:(this.batteryStatus != null?this.batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1):-1);
        } catch (Exception e) {
            Logger.error(TAG, "getChargingPlug", e);
            return -1;
        }
    }

    @SuppressLint("MissingPermission")
    List<CellBaseInfo> getCellInfos() {
        if(this.telephonyManager == null) {
            return null;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            List allCellInfo = this.telephonyManager.getAllCellInfo();
            if(allCellInfo == null) {
                return null;
            } else {
                ArrayList<CellBaseInfo> result = new ArrayList();
                if(allCellInfo.size() == 0) {
                    return result;
                } else {
                    Iterator iterator = allCellInfo.iterator();

                    while(iterator.hasNext()) {
                        CellInfo cellInfo = (CellInfo)iterator.next();
                        // This reduces to (System.nanoTime() - getTimeStamp()) divided by
                        // 1,000,000, give or take the gaps between clock reads. A cell stamped
                        // 2,500,000,000 ns before now gives ageMs 2500, and ts is the wall-clock
                        // time of that measurement, now minus the age.
                        long ageMs = System.currentTimeMillis() - (System.currentTimeMillis() + (cellInfo.getTimeStamp() - System.nanoTime()) / 1000000L);
                        String ts = TimeUtils.formatTimestamp(System.currentTimeMillis() - ageMs);
                        CellBaseInfo entry;
                        // The four type checks are separate ifs, not else-ifs. The CellInfo
                        // subclasses are distinct, so at most one of them matches and sets entry.
                        if(cellInfo instanceof CellInfoGsm) {
                            CellInfoGsm gsmInfo = (CellInfoGsm)cellInfo;
                            CellIdentityGsm gsmIdentity = gsmInfo.getCellIdentity();
                            entry = new CellBaseInfo();
                            entry.setCellType("GSM");
                            entry.setConnected(gsmInfo.isRegistered());
                            entry.setId1(gsmIdentity.getMcc());
                            entry.setId2(gsmIdentity.getMnc());
                            entry.setId3(gsmIdentity.getLac());
                            entry.setId4(gsmIdentity.getCid());
                            entry.setTimestamp(ts);
                            // BSIC and ARFCN are read from API 24 and timing advance from API 26;
                            // older devices leave those fields unset.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                entry.setId5(gsmIdentity.getBsic());
                                entry.setFrequency(gsmIdentity.getArfcn());
                            }

                            entry.setStrength(gsmInfo.getCellSignalStrength().getDbm());
                            entry.setAgeMs(ageMs);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                entry.setTimingAdvance(gsmInfo.getCellSignalStrength().getTimingAdvance());
                            }
                        } else {
                            entry = null;
                        }

                        if(cellInfo instanceof CellInfoCdma) {
                            CellInfoCdma cdmaInfo = (CellInfoCdma)cellInfo;
                            CellIdentityCdma cdmaIdentity = cdmaInfo.getCellIdentity();
                            entry = new CellBaseInfo();
                            entry.setCellType("CDMA");
                            entry.setConnected(cdmaInfo.isRegistered());
                            // CDMA has no MCC, so id1 stays unset; the system, network and base
                            // station IDs fill id2 to id4.
                            entry.setId2(cdmaIdentity.getSystemId());
                            entry.setId3(cdmaIdentity.getNetworkId());
                            entry.setId4(cdmaIdentity.getBasestationId());
                            entry.setStrength(cdmaInfo.getCellSignalStrength().getCdmaDbm());
                            entry.setTimestamp(ts);
                            entry.setAgeMs(ageMs);
                        }

                        // The WCDMA classes are checked only from API 18, hence the extra version
                        // check inside this API 17 branch.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
                            CellInfoWcdma wcdmaInfo = (CellInfoWcdma)cellInfo;
                            CellIdentityWcdma wcdmaIdentity = wcdmaInfo.getCellIdentity();
                            entry = new CellBaseInfo();
                            entry.setCellType("UMTS");
                            entry.setConnected(wcdmaInfo.isRegistered());
                            entry.setId1(wcdmaIdentity.getMcc());
                            entry.setId2(wcdmaIdentity.getMnc());
                            entry.setId3(wcdmaIdentity.getLac());
                            // id4 is the sum of the CID's two 16-bit halves, not the CID itself.
                            // CID 74565 (0x00012345) gives a lower half of 9029 plus an upper half
                            // of 1, so id4 is 9030. With lowIndex readShortHalf returns the lower
                            // half and with highIndex the upper half, whatever the variable names
                            // say.
                            byte[] id5 = intToBytes(wcdmaIdentity.getCid());
                            int highId5 = readShortHalf(id5, AndroidSystemInfo.lowIndex);
                            int lowId5 = readShortHalf(id5, AndroidSystemInfo.highIndex);
                            entry.setId4(highId5 + lowId5);
                            entry.setId5(wcdmaIdentity.getPsc());
                            entry.setStrength(wcdmaInfo.getCellSignalStrength().getDbm());
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                entry.setFrequency(wcdmaIdentity.getUarfcn());
                            }

                            entry.setTimestamp(ts);
                            entry.setAgeMs(ageMs);
                        }

                        if(cellInfo instanceof CellInfoLte) {
                            CellInfoLte lteInfo = (CellInfoLte)cellInfo;
                            CellIdentityLte lteIdentity = lteInfo.getCellIdentity();
                            entry = new CellBaseInfo();
                            entry.setCellType("LTE");
                            entry.setConnected(lteInfo.isRegistered());
                            entry.setId1(lteIdentity.getMcc());
                            entry.setId2(lteIdentity.getMnc());
                            entry.setId3(lteIdentity.getTac());
                            entry.setId4(lteIdentity.getCi());
                            entry.setId5(lteIdentity.getPci());
                            // RSRP is read only from API 26, so LTE entries on older devices carry
                            // no strength.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                entry.setStrength(lteInfo.getCellSignalStrength().getRsrp());
                            }

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                entry.setFrequency(lteIdentity.getEarfcn());
                            }

                            entry.setTimestamp(ts);
                            entry.setAgeMs(ageMs);
                        }

                        // Any other CellInfo subclass leaves entry null, and that null is
                        // still added to the result.
                        result.add(entry);
                    }

                    return result;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Splits the int into four bytes, least significant first: 0x00012345 becomes 45, 23, 01, 00
     * in hex. Negative input keeps its two's-complement bytes.
     */
    private byte[] intToBytes(int num) {
        byte[] bytes = new byte[4];

        for(short i = 0; i <= 3; ++i) {
            bytes[i] = (byte)(num >> i * 8 & 255);
        }

        return bytes;
    }

    /**
     * Rebuilds an unsigned 16-bit value from two little-endian bytes; masking with 255 stops sign
     * extension, so results range from 0 to 65535. lowIndex (2) reads bytes 0 and 1, highIndex (1)
     * reads bytes 2 and 3, and any other selector returns 0.
     */
    public int readShortHalf(byte[] bytes, short startByte) {
        int k = 0;
        if(startByte == AndroidSystemInfo.lowIndex) {
            k = (bytes[0] & 255) + ((bytes[1] & 255) << 8);
        } else if(startByte == AndroidSystemInfo.highIndex) {
            k = (bytes[2] & 255) + ((bytes[3] & 255) << 8);
        }

        return k;
    }

    @Deprecated
    String getNetworkTypeName() {
        if(this.telephonyManager == null) {
            return "";
        } else {
            switch(this.telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "GPRS";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "EDGE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "UMTS";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "EVDO_0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "EVDO_A";
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "1xRTT";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "HSPA";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "IDEN";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "EVDO_B";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "EHRPD";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "HSPAP";
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "GSM";
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "TD_SCDMA";
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "IWLAN";
                default:
                    return "UNKNOWN";
            }
        }
    }

    /**
     * Returns -1 when there is no snapshot; divide by getBatteryScale to get a fraction.
     */
    int getBatteryLevel() {
        try {
            return this.batteryStatus != null?this.batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1):-1;
        } catch (Exception e) {
            Logger.error(TAG, "getBatteryLevel", e);
            return -1;
        }
    }

    /**
     * Takes the first three characters of the network operator code, so 310260 gives 310. A code
     * of three characters or fewer yields null.
     */
    String getMcc() {
        String mcc = null;
        if(this.telephonyManager != null) {
            String result = this.telephonyManager.getNetworkOperator();
            if(result != null && result.length() > 3) {
                mcc = result.substring(0, 3);
            }
        }

        return mcc;
    }

    /**
     * Returns everything after the first three characters, so 310260 gives 260; a null or empty
     * code gives null.
     */
    String getMnc() {
        String mnc = null;
        if(this.telephonyManager != null) {
            String result = this.telephonyManager.getNetworkOperator();
            if(!TextUtils.isEmpty(result)) {
                mnc = result.substring(3);
            }
        }

        return mnc;
    }

    /**
     * Applies the same split to the SIM operator code. Both SIM getters need more than three
     * characters and otherwise return null.
     */
    String getSimMcc() {
        String simMcc = null;
        if(this.telephonyManager != null) {
            String networkOperator = this.telephonyManager.getSimOperator();
            if(networkOperator != null && networkOperator.length() > 3) {
                simMcc = networkOperator.substring(0, 3);
            }
        }

        return simMcc;
    }

    String getSimMnc() {
        String simMnc = null;
        if(this.telephonyManager != null) {
            String networkOperator = this.telephonyManager.getSimOperator();
            if(networkOperator != null && networkOperator.length() > 3) {
                simMnc = networkOperator.substring(3);
            }
        }

        return simMnc;
    }

    int getBatteryScale() {
        try {
            return this.batteryStatus != null?this.batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1):-1;
        } catch (Exception e) {
            Logger.error(TAG, "getBatteryScale", e);
            return -1;
        }
    }

    /**
     * Divides level by scale, so 45 of 100 gives 0.45. A zero scale is replaced by 1 to avoid
     * dividing by zero.
     */
    float getBatteryFraction() {
        float level = this.getBatteryLevel();
        float scale = this.getBatteryScale();
        return level / (scale == 0.0F?1.0F:scale);
    }

    /**
     * A full battery also counts as charging. An unavailable status (-1) gives false.
     */
    boolean isCharging() {
        int status = this.getBatteryStatus();
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    String getPackageName() {
        return this.context.getPackageName();
    }

    String getAppVersion() {
        return this.getPackageInfo() == null?"Unknown":this.getPackageInfo().versionName;
    }

    /**
     * BASE_OS is read only from API 23; older devices get null.
     */
    String getBaseOs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Build.VERSION.BASE_OS:null;
    }

    /**
     * Reads device_name from the system settings; the result is null if the setting is absent or
     * the read throws.
     */
    public String getDeviceName() {
        try {
            return Settings.System.getString(this.context.getContentResolver(), "device_name");
        } catch (Exception e) {
            Logger.error(TAG, "Could not get device name", e);
        }
        return null;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    String getOsVersionText() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    String getSdkVersion() {
        return Long.toString(Build.VERSION.SDK_INT);
    }

    String getManufacturer() {
        return Build.MANUFACTURER;
    }

    String getModel() {
        return Build.MODEL;
    }

    String getProduct() {
        return Build.PRODUCT;
    }

    /**
     * Returns the cached snapshot while it is under 60 seconds old, unless override is set. A
     * snapshot stamped at epoch second 1000 is reused through 1059 and refreshed from 1060. config
     * is dereferenced on every refresh, so it must not be null then.
     */
    public DeviceInfo getDeviceInfo(boolean trackingEnabled, PureConfig config, boolean override) {
        if(!override && this.cachedDeviceInfo != null && this.cachedDeviceInfo.getEpochTimestamp() != null && this.cachedDeviceInfo.getEpochTimestamp() + 60 > TimeUtils.toEpochSeconds(System.currentTimeMillis())) {
            return this.cachedDeviceInfo;
        } else {
            // The result is unknown without a checker and always with location permission. It is
            // denied when some location permission exists without hasLocationPermission, and
            // undertermined when the checker reports no location permission.
            String location = unknownLocation;
            if(this.permissionChecker != null && this.permissionChecker.hasAnyLocationPermission()) {
                if(this.permissionChecker.hasLocationPermission()) {
                    location = permissionAlways;
                } else {
                    location = permissionDenied;
                }
            } else {
                if(this.permissionChecker == null) {
                    Logger.warn(TAG, "PermissionManager is null");
                } else {
                    location = undeterminedLocation;
                }

                if(this.permissionChecker == null) {
                    Logger.warn(TAG, "PermissionManager has not asked permission location");
                }
            }

            // Only the first build reads the stored advertising ID, the SIM codes, the OS and app
            // versions, the locale, the user agent and the storage state. Later refreshes update
            // just the five fields below, so an advertising ID stored after the first build does
            // not reach the snapshot.
            if(this.cachedDeviceInfo == null) {
                this.cachedDeviceInfo = new DeviceInfo(
                    trackingEnabled,
                    getPackageName(),
                    this.getStoredAdvertisingKey(),
                    this.getStoredAdIdLimited(),
                    getSimMcc(),
                    getSimMnc(), osName,
                    getSdkVersion(),
                    getOsVersion(),
                    getModel(),
                    getManufacturer(),
                    getAppVersion(),
                    BuildConfig.VERSION_NAME,
                    location,
                    config.getConfigEndpoint(),
                    this.permissionChecker != null ? this.permissionChecker.hasActivityRecognition() : false,
                    this.isLocationServicesEnabled(),
                    this.isBluetoothEnabled(),
                    getLocale(),
                    getUserAgent(),
                    !ExternalStorage.isEmulated(),
                    ExternalStorage.getState()
                );
            } else {
                this.cachedDeviceInfo.setConfigUrl(config.getConfigEndpoint());
                this.cachedDeviceInfo.setTrackingEnabled(trackingEnabled);
                this.cachedDeviceInfo.setLocation(location);
                this.cachedDeviceInfo.setBluetoothEnabled(this.isBluetoothEnabled());
                this.cachedDeviceInfo.setLocationServicesEnabled(this.isLocationServicesEnabled());
            }

            // Stamping after both paths restarts the 60 second window from this refresh.
            this.cachedDeviceInfo.setEpochTimestamp(TimeUtils.toEpochSeconds(System.currentTimeMillis()));
            return this.cachedDeviceInfo;
        }
    }
}
