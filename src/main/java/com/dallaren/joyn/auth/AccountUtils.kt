/*
 * Manages the single device account of BuildConfig.ACCOUNT_TYPE in AccountManager. The user record
 * is kept as JSON in that account's user data. logOutUser chooses between two paths: a server
 * logout followed by local cleanup, or local cleanup straight away. finalize disposes DataManager
 * on the main thread and empties the message table. It then calls removeCachedUser, which wipes
 * preferences, removes the account and stops Pure tracking. Finally it opens signup, or ends the
 * app when the user was deleted.
 */
package com.dallaren.joyn.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.dallaren.joyn.BuildConfig
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.ui.signin.SignupActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.calnevia.sdk.Pure

import io.reactivex.CompletableSource

import timber.log.Timber

/**
 * Account user-data key whose value getUserData parses into a User.
 */
const val USER_JSON : String = "user_json"

/**
 * Get the first account of the accounts manager
 */
@SuppressLint("MissingPermission")
fun getFirstAccount(context: Context) : Account? {
    val am = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
    val accounts = am.getAccountsByType(BuildConfig.ACCOUNT_TYPE)
    // Returns null when no account of that type exists. When there are several, only the first is
    // used.
    return accounts.firstOrNull()
}

/**
 * Gets the user data
 */
fun getUserData(context: Context) : User? {
    var user : User? = null
    // validate the data of the user
    val am = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
    val accounts = am.getAccountsByType(BuildConfig.ACCOUNT_TYPE)
    val account = accounts.firstOrNull()

    if (account != null) {
        try {
            val userJson = am.getUserData(account, USER_JSON)
            // Only JsonParseException is caught. Malformed JSON therefore yields a null user
            // instead of an exception.
            user = Gson().fromJson<User>(userJson, User::class.java)

            // The identifier is the country code concatenated with the local number, for example
            // "31" + "612" gives "31612".
            Crashlytics.setUserIdentifier(user.CountryCode + user.LocalMsisdn)
            Crashlytics.setUserEmail(user.Email)
            Crashlytics.setUserName(user.FirstName + " " + user.LastName)
        } catch (e: JsonParseException) {
            Timber.e(e)
            user = null
        }
    }
    return user
}

fun finalize (activity: Activity, shouldFinalize: Boolean, isUserDeleted: Boolean = false ) {
    val handler = Handler(Looper.getMainLooper())
    // Posting to the main looper runs dispose on the main thread whatever thread finalize is
    // called from. Because the post is asynchronous, dispose may run after the cleanup below has
    // started.
    handler.post{
        DataManager.dispose()
    }

    if(shouldFinalize) {
        // Execute in background to avoid blocking the main thread
        AsyncTask.execute {
            JoynApp.db.messageDao.nukeTable()

            removeCachedUser(activity)
            // Inside this block shouldFinalize is always true. The branch therefore depends only
            // on isUserDeleted: a deleted user ends the process, any other user is sent to signup.
            if (shouldFinalize && !isUserDeleted) {
                val intent = Intent(activity, SignupActivity::class.java)
                activity.startActivity(intent)
                activity.finish()
            } else if (isUserDeleted) {
                activity.finishAffinity() //Close the main activity
                System.exit(0) //Close the app
            }
        }
    } else {
        // The same steps as above, but run synchronously on the caller's thread. logOutUser
        // reaches this path from its subscribe callback.
        JoynApp.db.messageDao.nukeTable()
        removeCachedUser(activity)
        if(isUserDeleted){
            activity.finishAffinity() //Close the main activity
            System.exit(0)//Close the app
        } else {
            val intent = Intent(activity, SignupActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
    }
}

@SuppressLint("CheckResult")
fun logOutUser(activity: Activity, userIsPastPin : Boolean, isUserDeleted: Boolean = false) {
    // A user who has not passed the PIN skips the server calls entirely and goes straight to
    // background cleanup.
    if (userIsPastPin) {
        // Two requests run in sequence, logoutUser and then logout, and local cleanup starts only
        // after both complete. An error in either one is shown through ErrorHandler and leaves the
        // local data in place.
        applySchedulers(JoynApp.api.logoutUser())
                .subscribe({
                    // Call logout once logoutUser has completed.
                    val logoutUserCall = applySchedulers(JoynApp.api.logout()
                            .andThen(CompletableSource {
                                // Clean the app; finalize also goes to signup, or ends the app
                                // for a deleted user.
                                finalize(activity, false, isUserDeleted)
                                // Completes the inner source after cleanup.
                                it.onComplete()
                            }))

                        logoutUserCall.subscribe({
                        }, {
                            ErrorHandler.show(it)
                        })
                }, {
                    ErrorHandler.show(it)
                })

    } else {
        // Clean the app
        finalize(activity, shouldFinalize = true, isUserDeleted = isUserDeleted)
    }
}

/**
 * Remove all user data
 */
fun removeCachedUser(activity: Activity) {
    //cleanup the persisted settings
    val prefs = activity.getSharedPreferences("com.dallaren.joyn", Context.MODE_PRIVATE)!!
    // apply writes asynchronously. It clears the device id, the partition id, the stored MSISDN
    // and both halves of the key pair.
    prefs.edit()
            .remove("deviceId")
            .remove("partitionId")
            .remove("DEVICE_MSISDN")
            .remove("kpA_public")
            .remove("kpA_private")
            .apply()

    //remove the account
    val mAccountManager = activity.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
    val account = getFirstAccount(activity)

    if (account != null) {
        // Below API 22 the account is removed with the deprecated removeAccount, without a
        // callback. From API 22 it is removed with removeAccountExplicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            //noinspection deprecation
            mAccountManager.removeAccount(account, null, null)
        } else {
            mAccountManager.removeAccountExplicitly(account)
        }
    }

    // Tracking is stopped only if it is currently running.
    if (Pure.getIsTracking()) {
        Pure.stopTracking()
    }
}
