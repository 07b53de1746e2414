/*
 * Shows one message in a web view, taking the message id from the intent's data URI. onCreate
 * first observes the locally stored copy, and only when none exists does loadMessage fetch it from
 * the API and store it; both paths end in displayMessage. displayMessage sets the title, marks an
 * unread message as read, refreshes the launcher badge, records partnerId and renders either the
 * inline HTML body or the content URL. partnerId is shared state: either path sets it, and
 * parentIntent later passes it on when Up builds a new task stack.
 */
package com.dallaren.joyn.ui.message

import android.arch.lifecycle.Observer
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v4.app.TaskStackBuilder
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.db.MessageOffline
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.WebViewActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers

import java.util.UUID

import me.leolin.shortcutbadger.ShortcutBadger

class MessageWebViewActivity : WebViewActivity() {

    companion object {
        const val ARG_FROM_MESSAGE = "fromMessage"

        /**
         * The message id becomes the last path segment, which onCreate then parses as a UUID.
         */
        fun create(context: Context, message: MessageOffline, expiredMessage: Boolean): Intent {
            return Intent(context, MessageWebViewActivity::class.java)
                .setData(Uri.parse("joyn://messagesandoffers/${message.Id}"))
                .putExtra("expiredMessageLabel", expiredMessage)
        }
    }

    private lateinit var itemId: String
    /**
     * Stays -1 until a message has been loaded or displayed.
     */
    private var partnerId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = this@MessageWebViewActivity.intent.data
        if (data != null) {
            val messageId = intent.extras?.getString("messageId")
            // Without an explicit message id, look the message up locally first
            if (messageId.isNullOrEmpty()) {
                // Precondition: the last path segment must be a UUID string, or UUID.fromString
                // throws.
                val id = UUID.fromString(data.lastPathSegment)
                // The observer follows this activity's lifecycle and can fire again when the
                // stored row changes.
                JoynApp.db.messageDao.getMessage(id).observe(this, Observer { message ->
                    if (message == null) loadMessage(data)
                    else {
                        displayMessage(message)
                    }
                })
            }

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            // Up in the action bar acts like Back and just finishes the activity.
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)

    private fun loadMessage(data: Uri) {
        val segments = data.pathSegments
        // Both ids are read by position, e.g. segments [partners, 42, messages, abc] give itemId
        // "abc" and partnerId 42 from index size-3 = 1.
        itemId = segments[segments.size - 1]
        partnerId = segments[segments.size - 3].toLong()
        partnerId.let {
            @Suppress("MagicNumber")
            val single = api.getMembershipMessage(partnerId, itemId)
                .map {
                    val messageOffline = MessageOffline(it)
                    // The message is stored before it is emitted, so later opens can find it
                    // locally.
                    JoynApp.db.messageDao.upsertAll(listOf(messageOffline))
                    messageOffline
                }
                .applySchedulers()
            disposable.add(
                single.subscribe(
                    { message ->
                        displayMessage(message)
                    },
                    {
                        // With nothing to show, the error is reported and the screen is closed.
                        ErrorHandler.show(it)
                        finish()
                    }
                )
            )
        }
    }

    override fun shouldUpRecreateTask(targetIntent: Intent?): Boolean {
        // When this activity is the root of its task, Up must build a fresh stack, because no
        // earlier screen exists to return to.
        return isTaskRoot || super.shouldUpRecreateTask(targetIntent)
    }

    @MainThread
    private fun displayMessage(message: MessageOffline) {
        supportActionBar?.title = message.Title
        if (!message.IsRead) {
            disposable.add(
                api
                    .markMessageAsRead(message.Id, message.InstanceId)
                    .doOnComplete {
                        // The local flag and badge change only after the server call completes; a
                        // failure is ignored and leaves the message unread locally.
                        message.IsRead = true
                        JoynApp.db.messageDao.run {
                            update(message)
                            // The badge is recomputed from the database's unread count rather than
                            // decremented.
                            ShortcutBadger.applyCount(
                                this@MessageWebViewActivity,
                                getUnreadMessagesSync()
                            )
                        }
                    }
                    .applySchedulers()
                    .subscribe(
                        { },
                        { }
                    )
            )
        }
        // This replaces any value parsed from the URI, so parentIntent uses the message's own
        // partner.
        partnerId = message.PartnerId.toLong()

        // A message without a content URL carries its HTML inline, loaded here with no base URL.
        if (message.ContentUrl.isNullOrBlank()) {
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                null,
                message.Body,
                "text/html; charset=utf-8",
                "UTF-8",
                null
            )
        } else {
            findViewById<WebView>(R.id.webView).loadUrl(message.ContentUrl)
        }
        findViewById<WebView>(R.id.webView).apply {
            webViewClient = object : WebViewClient() {

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // A null URL returns false so the WebView loads it itself; any other URL goes
                    // to handleDeeplinkFromMessage.
                    val uri = url?.let { Uri.parse(url) } ?: return false
                    return handleDeeplinkFromMessage(uri, url, view)
                }

            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreateSupportNavigateUpTaskStack(builder: TaskStackBuilder) {
        builder.addNextIntentWithParentStack(parentIntent())
    }

    /**
     * MainActivity receives -1 as partnerId if no message was shown.
     */
    private fun parentIntent() = Intent(this, MainActivity::class.java)
        .putExtra("partnerId", partnerId)
}
