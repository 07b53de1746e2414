package com.dallaren.joyn.auth

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AuthenticationService : Service() {
    private lateinit var mAuthenticator: Authenticator

    /**
     * The authenticator is created once per service instance, before any onBind.
     */
    override fun onCreate() {
        super.onCreate()
        mAuthenticator = Authenticator(this)
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    override fun onBind(intent: Intent): IBinder? {
        // The system binds here to reach the authenticator's RPC interface.
        return mAuthenticator.iBinder
    }
}
