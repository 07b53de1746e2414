// Stand-in for the system sync manager's status side of ContentResolver, which Robolectric lacks
// (it has no content service): keeps the sync status observers and tells them when a sync ends.
// Every test has it (robolectric.properties): any screen with the inbox adds an observer.
package com.dallaren.joyn.messages;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncFramework extends ShadowContentResolver {
    private static final List<SyncStatusObserver> observers = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        observers.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    /** The sync manager's notice, once the requested syncs have run. */
    static void syncsEnded() {
        for (SyncStatusObserver observer : observers) observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
    }

    @Resetter
    public static void reset() {
        observers.clear();
        ShadowContentResolver.reset();
    }
}
