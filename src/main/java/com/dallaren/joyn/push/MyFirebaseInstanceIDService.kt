/*
 * When Firebase issues a new instance ID token, sends it with the app's version name to
 * registerActivity, but only if a token exists and an account is on the device. The call is
 * fire-and-forget: completion is ignored, and errors are only logged.
 */
package com.dallaren.joyn.push

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.auth.getFirstAccount
import com.dallaren.joyn.data.model.DeviceActivityRequest
import com.dallaren.joyn.network.RetrofitApi
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import timber.log.Timber

class MyFirebaseInstanceIDService : FirebaseInstanceIdService() {
    override fun onTokenRefresh() {
        val token = FirebaseInstanceId.getInstance().token
        val pm = JoynApp.appContext.packageManager
        val packageInfo = pm.getPackageInfo(packageName, 0)
        token?.let {
            try {
                // let is inline, so this return leaves onTokenRefresh itself and no request is
                // sent.
                if (getFirstAccount(this) == null) return
                RetrofitApi.api(this)
                    .registerActivity(DeviceActivityRequest(it, packageInfo.versionName))
                    .subscribe(
                        Action { },
                        Consumer { Timber.e(it) }
                    )
            } catch (e: Exception) {
                Timber.d(e, "Failed to complete token refresh")
            }
        }
    }
}
