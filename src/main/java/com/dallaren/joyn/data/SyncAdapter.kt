/*
 * Runs a sync: fetches messages and offers newer than the latest stored SentAtUtc, converts each
 * one, upserts them into Room, records a sync time in the account user data and sets the launcher
 * badge to the unread count. Failures are logged and counted in SyncResult.stats for the sync
 * framework. HTTP 401 or 403 also removes the first account of the app's type.
 */
package com.dallaren.joyn.data

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import android.text.TextUtils

import com.dallaren.joyn.BuildConfig
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.data.db.MessageOffline
import com.dallaren.joyn.network.RetrofitApi
import com.dallaren.joyn.network.toIso8601

import java.io.IOException

import me.leolin.shortcutbadger.ShortcutBadger

import org.json.JSONException

import retrofit2.HttpException

import timber.log.Timber

class SyncAdapter(
        context: Context,
        autoInitialize: Boolean
) : AbstractThreadedSyncAdapter(context, autoInitialize, false) {

    private val accountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager

    @Suppress("PrivatePropertyName")
    private val SYNC_MARKER_KEY = "sync.marker"


    override fun onPerformSync(account: Account, extras: Bundle?, authority: String, provider: ContentProviderClient?, syncResult: SyncResult) {
        try {
            // Uses the app-wide API and database, building new ones when reading those throws.
            val api = try { JoynApp.api } catch (e:Exception){ RetrofitApi.api(context) }
            val db = try { JoynApp.db } catch (e:Exception){ MyDatabase.db(context) }
            // Counted once per sync run, not per message.
            syncResult.stats.numEntries++
            val lastDate = db.messageDao.getLastMessageDate()
            // onPerformSync runs on a background thread, so blocking here is allowed. A null last
            // date is passed when the table is empty.
            val list = api.getMessagesAndOffers(lastDate?.toIso8601()).blockingGet()
            // parse
            val parsed = ArrayList<MessageOffline>()
            for (msg in list) {
                // A message that fails to convert is logged and skipped, so one bad item does not
                // stop the others from being stored.
                val messageOffline = try {
                    MessageOffline(msg)
                } catch (t: Throwable) {
                    Timber.e(t, "%s", msg)
                    null
                }
                messageOffline?.let { parsed.add(it) }
            }
            db.messageDao.upsertAll(parsed)
            val now = System.currentTimeMillis()
            // Saved only after the upsert succeeds, as a string of epoch milliseconds.
            setServerSyncMarker(account, now)
            val unreadMessages = db.messageDao.getUnreadMessagesSync()
            ShortcutBadger.applyCount(context, unreadMessages)
        } catch (e: HttpException) {
            Timber.i(e)
            val code = e.code()
            if (code == 401 || code == 403) {
                syncResult.stats.numAuthExceptions++
                //remove account
                val am = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
                val accounts = am.getAccountsByType(BuildConfig.ACCOUNT_TYPE)
                accounts.firstOrNull()?.let { am.removeAccount(it, null, null) }
            } else {
                syncResult.stats.numIoExceptions++
            }
        } catch (e: RuntimeException) {
            Timber.i(e)
            syncResult.stats.numIoExceptions++
        } catch (e: AuthenticatorException) {
            Timber.i(e)
            syncResult.stats.numAuthExceptions++
        } catch (e: OperationCanceledException) {
            Timber.i(e)
        } catch (e: IOException) {
            Timber.i(e)
            syncResult.stats.numIoExceptions++
        } catch (e: JSONException) {
            Timber.i(e)
            syncResult.stats.numParseExceptions++
        }

    }


    /**
     * Returns 0 when no marker is stored; a non-numeric value throws NumberFormatException.
     */
    private fun getServerSyncMarker(account: Account): Long {
        val markerString = accountManager.getUserData(account, SYNC_MARKER_KEY)
        return if (!TextUtils.isEmpty(markerString)) {
            java.lang.Long.parseLong(markerString)
        } else 0
    }


    private fun setServerSyncMarker(account: Account, marker: Long) {
        accountManager.setUserData(account, SYNC_MARKER_KEY, java.lang.Long.toString(marker))
    }
}
