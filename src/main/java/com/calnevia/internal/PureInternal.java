/*
 * Coordinates the SDK lifecycle: initialization on a background pool, the tracking on/off state,
 * and handing events and metadata to ProxManager. initialize passes the work to initializeSdk. It
 * checks platform requirements, stores the application context, wires the managers and the Logger
 * sink, starts the location receivers and schedules a config update. Calls made before
 * initialization are kept rather than lost: enable, disable and getClientId queue their callbacks,
 * while createEvent and associateMetadata queue whole events. initializeSdk answers the enable and
 * disable callbacks once it has applied the requested state, and replays queued events and client
 * id requests after it sets initialized. The in-memory enabled flag mirrors the persisted flag
 * held by ProxManager.
 */
package com.calnevia.internal;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calnevia.internal.storage.ProxManager;
import com.calnevia.internal.exceptions.ContextUnavailableException;
import com.calnevia.internal.exceptions.SdkNotInitializedException;
import com.calnevia.internal.models.config.PureConfig;
import com.calnevia.internal.scan.ScanManager;
import com.calnevia.internal.scheduler.ConfigUpdateScheduler;
import com.calnevia.internal.scheduler.SchedulerManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public final class PureInternal {

    private static final String TAG = "PureSdk";
    /**
     * Compared with Build.VERSION.SDK_INT; older platforms get failure code 13 from initializeSdk.
     */
    private static final int MIN_SDK_VERSION = 18;

    /**
     * Held by initializeSdk for the whole setup and by the require checks, so those checks wait
     * for an initialization in progress.
     */
    private static final Object initLock = new Object();
    /**
     * Holds the application context rather than the caller's, stored only after every precondition
     * check passes; null means initialization has not reached that point.
     */
    private static volatile Context appContext;
    /**
     * Set true only near the end of a successful initializeSdk; every method that defers work
     * tests this flag first.
     */
    private static volatile Boolean initialized = false;
    /**
     * Changed immediately by enable and disable, even before initialization, and read by
     * createEvent and associateMetadata to refuse work while tracking is off.
     */
    private static volatile Boolean enabled = false;

    // Enabled state requested before initialization; null if none was requested
    private static volatile Boolean pendingEnableState = null;

    /**
     * Concurrent queues because pool threads add to them while initializeSdk drains them on
     * another thread.
     */
    static Queue<PureInternalCallback<PureInternalResult>> pendingEnableCallbacks = new ConcurrentLinkedQueue<>();
    static Queue<PureInternalCallback<PureInternalResult>> pendingDisableCallbacks = new ConcurrentLinkedQueue<>();
    static Queue<PureInternalCallback<PureInternalResult>> pendingClientIdCallbacks = new ConcurrentLinkedQueue<>();


    /**
     * Events and metadata requested before initialization, replayed in arrival order by
     * flushPendingEvents.
     */
    private static Queue<PendingEvent> pendingEvents = new ConcurrentLinkedQueue<>();

    public static Boolean isEnabled() {
        return enabled;
    }


    /**
     * Unboxes the Boolean for callers that need a primitive.
     */
    public static boolean getInternalIsEnabled() {
        return isEnabled();
    }


    public static void enableWithoutCallback() {
        enable(null);
    }

    /**
     * Runs on the pool and returns at once; the listener is called from a pool thread. The flag is
     * set before the initialization check, so isEnabled reflects the request right away.
     */
    public static void enable(
            @Nullable final PureInternalCallback<PureInternalResult> listener) {
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                enabled = true;
                if (!isInitialized()) {
                    Logger.debug(TAG, "SDK not yet initialized. Delaying callback.");
                    // Remembered so that initializeSdk applies and persists this choice instead of
                    // the stored flag; a disable before initialization overwrites it.
                    pendingEnableState = true;
                    if (listener != null) pendingEnableCallbacks.add(listener);
                    return;
                }
                Boolean wasAlreadyEnabled = ProxManager.getInstance().isEnabled();
                ProxManager.getInstance().setEnabled(enabled);
                // The listener is answered before the already-enabled check, so it gets code 1
                // even when nothing changes.
                if (listener != null) listener.onCallback(new PureInternalResult(true, "SDK enabled", 1));
                // Compared with the persisted flag, not the in-memory one, because the in-memory
                // flag was already set to true above.
                if (wasAlreadyEnabled) {
                    Logger.debug(TAG, "SDK was already enabled. Ignore.");

                    return;
                }

                // With the kill switch on, the enabled state is persisted but no receivers or jobs
                // are started.
                if (!PureConfigManager.getInstance().getConfig().getIsKillSwitched()) {
                    ActivityTransitionReceiver.registerUpdates(PureInternal.getContext());
                    LocationAlarmReceiver.scheduleAlarm(PureInternal.getContext());
                    BatchLocationReceiver.registerBatchUpdates(PureInternal.getContext());
                    TaskExecutor.executeOnPool(new Runnable() {
                        @Override
                        public void run() {

                            // The config is refreshed on a further pool task; when it arrives, all
                            // jobs are rescheduled and the config update job is scheduled.
                            PureConfigManager.getInstance().updateConfig(ProxManager.getInstance(), new PureInternalCallback() {
                                @Override
                                public void onCallback(Object o) {
                                    onConfigUpdated((PureConfig) o);
                                }

                                public void onConfigUpdated(
                                            final PureConfig updated
                                    ) {
                                        Logger.debug(TAG, "Config updated");
                                        if (SchedulerManager.getInstance() != null) {
                                            SchedulerManager.getInstance().rescheduleAll(true);
                                            SchedulerManager.getInstance().scheduleJob(
                                                    ConfigUpdateScheduler.class.getName(),
                                                    false, false, true);
                                        }
                                    }

                            });


                        }
                    });

                }
            }
        });

    }

    public static void disableWithoutCallback() {
        disable(null);
    }

    /**
     * Both queues are answered with the state in force now, not the state each caller asked for.
     * Example: enable and then disable before initialization leave pendingEnableState false, so
     * both callers get "SDK disabled" with code 2.
     */
    private static void flushEnableCallbacks() {
        for (PureInternalCallback<PureInternalResult> cb : pendingEnableCallbacks) {
            if (isEnabled()) {
                cb.onCallback(new PureInternalResult(true, "SDK enabled", 1));
            } else {
                cb.onCallback(new PureInternalResult(true, "SDK disabled", 2));
            }
        }
        pendingEnableCallbacks.clear();
        for (PureInternalCallback<PureInternalResult> cb : pendingDisableCallbacks) {
            if (isEnabled()) {
                cb.onCallback(new PureInternalResult(true, "SDK enabled", 1));
            } else {
                cb.onCallback(new PureInternalResult(true, "SDK disabled", 2));
            }
        }
        pendingDisableCallbacks.clear();
    }

    /**
     * Code 15 carries the stored client id as the message; requests made after initialized is set
     * are answered directly by getClientId instead.
     */
    private static void flushClientIdCallbacks() {
        for (PureInternalCallback<PureInternalResult> cb : pendingClientIdCallbacks) {
            cb.onCallback(new PureInternalResult(true, getStoredClientId(), 15));
        }
        pendingClientIdCallbacks.clear();
    }

    /**
     * Mirror of enable: sets the in-memory flag at once, queues the listener before initialization
     * and persists false after it.
     */
    public static void disable(
            @Nullable final PureInternalCallback<PureInternalResult> listener) {

        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                enabled = false;
                if (!isInitialized()) {
                    Logger.debug(TAG, "SDK not yet initialized. Delaying callback.");
                    pendingEnableState = false;
                    if (listener != null) pendingDisableCallbacks.add(listener);
                    return;
                }
                // True when tracking was already off per the persisted flag; in that case the
                // receivers are left as they are.
                Boolean wasAlreadyDisabled = !ProxManager.getInstance().isEnabled();
                ProxManager.getInstance().setEnabled(enabled);
                if (listener != null) listener.onCallback(new PureInternalResult(true, "SDK disabled", 2));
                if (wasAlreadyDisabled) {
                    Logger.debug(TAG, "SDK was not tracking. Ignoring.");

                } else {
                    // Only a real change from on to off schedules the config update job and
                    // unregisters the three receivers.
                    if (SchedulerManager.getInstance() != null) {
                        SchedulerManager.getInstance().scheduleJob(
                                ConfigUpdateScheduler.class.getName(),
                                true, false, true);
                    }

                    ActivityTransitionReceiver.unregisterUpdates(PureInternal.getContext());
                    LocationAlarmReceiver.cancelAlarm(PureInternal.getContext());
                    BatchLocationReceiver.unregisterBatchUpdates(PureInternal.getContext());
                }

                // Runs whether or not the state changed, so every disable ends with all scheduled
                // jobs cancelled.
                if (SchedulerManager.getInstance() != null) {
                    SchedulerManager.getInstance().cancelAll();
                }
            }
        });
    }


    /**
     * Throws instead of returning null, so getContext callers fail at once if no context has been
     * stored.
     */
    private static void requireContext() {
        synchronized (initLock) {
            if (appContext == null) {
                throw new ContextUnavailableException("Context is not available");
            }
        }
    }

    /**
     * Throws SdkNotInitializedException while initialized is false; taking initLock first means it
     * waits for any initialization in progress.
     */
    private static void requireInitialized() {
        synchronized (initLock) {
            if (!isInitialized()) {
                throw new SdkNotInitializedException("PureSDK is not yet initialized");
            }
        }
    }

    /**
     * Also synchronized on the class, which initializeSdk holds during setup, so a call from
     * another thread waits until setup ends.
     */
    public static synchronized Context getContext() {
        requireContext();
        return appContext;
    }

    /**
     * Falls back to a fixed package string while no context has been stored.
     */
    public static String getAppPackageName() {
        if (appContext != null) return appContext.getPackageName();
        return "com.calnevia.internal";
    }

    /**
     * Returns null until a context is stored, so callers must cope with a missing id.
     */
    public static String getStoredClientId() {
        if (appContext != null) {
            return ProxManager.getInstance().getClientId();
        }
        return null;
    }

    /**
     * Runs on the pool like enable; requests made before initialization are answered later by
     * flushClientIdCallbacks with code 15.
     */
    public static void getClientId(@Nullable final PureInternalCallback<PureInternalResult> listener) {
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized()) {
                    Logger.debug(TAG, "SDK not yet initialized. ClientId delaying callback.");
                    if (listener != null) pendingClientIdCallbacks.add(listener);
                    return;
                }
                if (listener != null) listener.onCallback(new PureInternalResult(true, getStoredClientId(), 15));
            }
        });

    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns at once; the outcome reaches the caller only through the callback, on a pool thread.
     */
    public static void initialize(
            @NonNull final Context context,
            @Nullable final PureInternalCallback<PureInternalResult> callback) {
        TaskExecutor.executeOnPool(new Runnable() {
            @Override
            public void run() {
                initializeSdk(context, callback);
            }
        });
    }

    static synchronized void initializeSdk(
            @NonNull final Context context) {
        initializeSdk(context, null);
    }

    /**
     * Callback codes: 12 already initialized, 13 platform too old, 14 Play Services unavailable,
     * 11 no application context or an exception, 10 success. The class monitor and initLock are
     * both held, so concurrent calls run one after another and the later one reports 12.
     */
    static synchronized void initializeSdk(
            @NonNull final Context context,
            @Nullable final PureInternalCallback<PureInternalResult> callback
    ) {
        synchronized (initLock) {
            try {

                Log.d(TAG, "Internal initialize");
                if (isInitialized()) {
                    if (callback != null) callback.onCallback(new PureInternalResult(false, "Already initialized", 12));
                    Log.d(TAG, "SDK is already initialized");
                    return;
                }
                if (Build.VERSION.SDK_INT < MIN_SDK_VERSION) {
                    String msg = String.format("SDK is unsupported on SDK versions prior to %d", MIN_SDK_VERSION);
                    Log.w(TAG, msg);
                    if (callback != null) callback.onCallback(new PureInternalResult(false, msg, 13));
                    return;
                }
                // Stops here without storing a context, so the SDK stays uninitialized and a later
                // call runs every check again.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                    String msg = "Google Play Services not available. PureSDK will be disabled.";
                    Log.w(TAG, msg);
                    if (callback != null) callback.onCallback(new PureInternalResult(false, msg, 14));
                    return;
                }

                if (context.getApplicationContext() == null) {
                    Log.w(TAG, "Context was null. Unable to initialize.");
                    if (callback != null) callback.onCallback(new PureInternalResult(false, "Context was null. Unable to initialize.", 11));
                    return;
                }
                Log.d(TAG, "Setting application context");
                appContext = context.getApplicationContext();

                Log.d(TAG, "Instantiating BackgroundDetector");
                BackgroundDetector.getInstance();

                Log.d(TAG, "Instantiating DataCacheManager");
                ProxManager.getInstance();

                // With no enable or disable call before initialization, the persisted flag wins;
                // otherwise the pending request is persisted and its queued callbacks are
                // answered.
                if (pendingEnableState == null) {
                    enabled = ProxManager.getInstance().isEnabled();
                } else {
                    enabled = pendingEnableState;
                    ProxManager.getInstance().setEnabled(pendingEnableState);
                    flushEnableCallbacks();
                }

                Log.d(TAG, "Instantiating DeviceContextManager");
                BackgroundDetector.getInstance().setMonitor(DeviceStateMonitor.getInstance());

                Log.d(TAG, "Instantiating ConfigManager");
                DeviceStateMonitor.getInstance().setConfigManager(PureConfigManager.getInstance());

                Log.d(TAG, "Initializing Logger");
                // From here on, log entries reach ProxManager; anything buffered earlier is
                // replayed on the next dispatch.
                Logger.setSink(ProxManager.getInstance());

                Log.d(TAG, "Instantiating DeviceContextManager");
                DeviceStateMonitor.getInstance();

                Logger.debug(TAG, "nstantiating ScannerManager");
                ScanManager.getInstance();


                Log.d(TAG, "Instantiating SchedulerManager");
                SchedulerManager.getInstance();
                PureConfigManager.getInstance().setSchedulerManager(SchedulerManager.getInstance());


                ActivityTransitionReceiver.requestUpdates(context);

                LocationAlarmReceiver.start(context);
                BatchLocationReceiver.start(context);

                // Set only after the managers and receivers are in place, so the queued calls
                // replayed below and any new calls find a working SDK.
                initialized = true;
                Log.d(TAG, "Init completed (1.2.28)");
                Log.d(TAG, "Your ClientId is " + getStoredClientId());
                // Time since the last recorded init decides whether schedules are kept or rebuilt.
                // Example: if getMinInitInterval returned 60000 and the last init was 10000 ms
                // ago, the keep-schedules branch runs.
                Long lastInit = ProxManager.getInstance().getLastInit();
                if ((System.currentTimeMillis() - lastInit) < PureConfigManager.getInstance().getMinInitInterval()) {
                    Logger.debug(TAG, "Init was rerun too soon. App might have been terminated to free up resources. Keep all current schedules.");
                    PureConfigManager.getInstance().getConfig();
                    if (isEnabled() && !PureConfigManager.getInstance().getConfig().getIsKillSwitched()) {
                        if (SchedulerManager.getInstance() != null) SchedulerManager.getInstance().rescheduleAll(true);
                    }
                } else {
                    // When tracking is off or the kill switch is on, the refreshed config only
                    // schedules the config update job; otherwise all jobs are rescheduled as well.
                    if (!isEnabled() || PureConfigManager.getInstance().getConfig().getIsKillSwitched()) {
                        TaskExecutor.executeOnPool(new Runnable() {
                            @Override
                            public void run() {
                                PureConfigManager.getInstance().updateConfig(ProxManager.getInstance(), new PureInternalCallback() {
                                    @Override
                                    public void onCallback(Object o) {
                                        onConfigUpdated((PureConfig) o);
                                    }

                                    public void onConfigUpdated(
                                                final PureConfig updated
                                        ) {
                                            Logger.debug(TAG, "Config updated");
                                            SchedulerManager.getInstance().scheduleJob(ConfigUpdateScheduler.class.getName(),
                                                    false, false, true);
                                        }

                                });
                            }
                        });
                    } else {
                        TaskExecutor.executeOnPool(new Runnable() {
                            @Override
                            public void run() {
                                PureConfigManager.getInstance().updateConfig(ProxManager.getInstance(), new PureInternalCallback() {
                                    @Override
                                    public void onCallback(Object o) {
                                        onConfigUpdated((PureConfig) o);
                                    }

                                    public void onConfigUpdated(
                                                final PureConfig updated
                                        ) {
                                            Logger.debug(TAG, "Config updated");
                                            if (SchedulerManager.getInstance() != null) {
                                                SchedulerManager.getInstance().rescheduleAll(true);
                                                SchedulerManager.getInstance().scheduleJob(ConfigUpdateScheduler.class.getName(),
                                                        false, false, true);
                                            }
                                        }

                                    });
                            }
                        });
                    }
                    // Recorded only in this branch, so a series of quick restarts does not push
                    // the timestamp forward.
                    ProxManager.getInstance().recordInit();
                }
                // Replayed now that initialized is true, so each event goes through the enabled
                // check instead of being queued again.
                flushPendingEvents();
                // The success callback comes after queued events are resubmitted and before
                // waiting client id requests are answered.
                if (callback != null) callback.onCallback(new PureInternalResult(true, "PureSdk finished initializing", 10));
                flushClientIdCallbacks();
                Logger.debug("PureSdk", "Init end");
            } catch (Exception e) {
                // Any exception ends with code 11; if it is thrown before initialized is set, a
                // later initialize call starts over.
                Log.e(TAG, "PureSdk init failed. See log for error.", e);
                if (callback != null) callback.onCallback(new PureInternalResult(false, "PureSdk init failed. See log for error.", 11));
            }
        }

    }

    /**
     * Events are resubmitted in queue order, and the queue is cleared only after the loop has gone
     * through it.
     */
    private static void flushPendingEvents() {
        for (PendingEvent event : pendingEvents) {
            if (event.isCreateEvent) {
                createEvent(event.name, event.data, event.force, event.callback);
            } else {
                associateMetadata(event.name, event.data, event.force, event.callback);
            }
        }
        pendingEvents.clear();
    }

    /**
     * Before initialization the event is queued and its callback waits. Afterwards, force skips
     * the enabled check, a refusal is reported with code 9, and storing happens on the pool.
     */
    public static void createEvent(
            final String name,
            final JSONObject data,
            final boolean force,
            @Nullable final PureInternalCallback<PureInternalResult> callback
    ) {
        if (!isInitialized()) {
            Logger.debug(TAG, "SDK not yet initialized. Delaying createEvent callback.");
            pendingEvents.add(new PendingEvent(true, name, data, force, callback));
            return;
        }
        if (!force && !isEnabled()) {
            if (callback != null) callback.onCallback(new PureInternalResult(false, "Tracking disabled. Ignoring.", 9));
        } else {
            TaskExecutor.executeOnPool(new Runnable() {
                @Override
                public void run() {
                    ProxManager.getInstance().putJson(name, data, callback);
                }
            });
        }
    }

    /**
     * Same flow as createEvent, but the payload goes to ProxManager.postJson.
     */
    public static void associateMetadata(
            final String type,
            final JSONObject payload,
            final boolean force,
            @Nullable final PureInternalCallback<PureInternalResult> callback
    ) {
        if (!isInitialized()) {
            Logger.debug(TAG, "SDK not yet initialized. Delaying associateMetadata callback.");
            pendingEvents.add(new PendingEvent(false, type, payload, force, callback));
            return;
        }
        if (!force && !isEnabled()) {
            if (callback != null) callback.onCallback(new PureInternalResult(false, "Tracking disabled. Ignoring.", 9));
        } else {
            TaskExecutor.executeOnPool(new Runnable() {
                @Override
                public void run() {
                    ProxManager.getInstance().postJson(type, payload, callback);
                }
            });
        }
    }
}
