/*
 * Each incoming push message triggers a sync request for the first account against the app's sync
 * authority; the message payload itself is never read.
 */
package com.dallaren.joyn.push

import android.content.ContentResolver
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dallaren.joyn.auth.getFirstAccount

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)

        getFirstAccount(this)?.let {
            val extras = Bundle()
            // SYNC_EXTRAS_MANUAL marks the request as user-initiated, so the framework runs it
            // even if automatic sync is off.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
            ContentResolver.requestSync(it, "com.dallaren.joyn.datasync.provider", extras)
        }
    }
}
