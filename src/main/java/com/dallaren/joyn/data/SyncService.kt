/*
 * Bound service through which the sync framework reaches the SyncAdapter; one adapter per process
 * is created lazily with double-checked locking.
 */
package com.dallaren.joyn.data

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Service to handle Account sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
class SyncService : Service() {

    companion object {
        @Volatile
        private var adapter: SyncAdapter? = null

        private fun getSyncAdapter(context: Context): SyncAdapter {
            // @Volatile plus the second null check inside synchronized ensure concurrent binds
            // create only one adapter.
            return adapter ?: synchronized(this) {
                adapter ?: SyncAdapter(context, true).apply {
                    adapter = this
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
       return getSyncAdapter(this).syncAdapterBinder
    }
}
