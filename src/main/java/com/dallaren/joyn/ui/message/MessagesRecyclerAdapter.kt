/*
 * Shows stored messages as list rows, filling each row with title, ingress, send time, icon and
 * read styling. Tapping a row opens the message web view for result with REQUEST_REWRITE and
 * passes whether the message has expired. A long press asks for confirmation, then deletes the
 * message on the server, then from the local database, and only after both removes it from the
 * shared items list and animates the removal. The items list belongs to the caller and is changed
 * in place here.
 */
package com.dallaren.joyn.ui.message

import android.app.Activity
import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.db.MessageOffline
import com.dallaren.joyn.ui.REQUEST_REWRITE
import com.dallaren.joyn.utils.ClickDebouncer
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.JoynTextView
import com.dallaren.joyn.views.TextStyle

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MessagesRecyclerAdapter(private val items: MutableList<MessageOffline>, val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created once and shared by every row; the date is shown in the device's default locale.
     */
    private val dateFormatter = SimpleDateFormat("dd-MM-yyy  HH:mm", Locale.getDefault())


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var itemView = LayoutInflater.from(parent.context!!).inflate(R.layout.message_item_unread, parent, false)

        return MessageViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Rows are never reused: the read styling and expired label below are only ever switched
        // on, so a reused row could carry them onto an unread or unexpired message.
        viewHolder.setIsRecyclable(false)
        var item: MessageOffline = items[position]

        with(viewHolder.itemView) {

            (viewHolder as MessageViewHolder).apply {
                messageTitle.text = item.Title
                ingress.text = item.Ingress
                // With no send time the date view keeps whatever text the layout gives it.
                item.SentAtUtc?.let { date.text = dateFormatter.format(it) }

                // An expired message still opens, with true passed as the expiry flag.
                if (checkExpiry(item)) {
                    messageExpiredLabel.visibility = View.VISIBLE
                    viewHolder.itemView.setOnClickListener {
                        ClickDebouncer.debounceClick {
                            activity.startActivityForResult(MessageWebViewActivity.create(context, item, true), REQUEST_REWRITE)
                        }
                    }
                } else {
                    viewHolder.itemView.setOnClickListener {
                        ClickDebouncer.debounceClick {
                            activity.startActivityForResult(MessageWebViewActivity.create(context, item, false), REQUEST_REWRITE)
                        }
                    }
                }

                viewHolder.itemView.setOnLongClickListener(View.OnLongClickListener {
                    // the bound position goes stale once earlier items are removed
                    val currentPosition = adapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        showDeleteDialog(viewHolder.itemView, currentPosition)
                    }
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    return@OnLongClickListener true
                })

                Glide.with(context)
                        .load(item.IconUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(logo)

                // Unread rows keep the layout's own style and dot; read rows get plain black 18sp
                // text and lose the dot.
                if (item.IsRead) {
                    ingress.applyStyle(TextStyle.TITLE, null)
                    messageTitle.applyStyle(TextStyle.TITLE, null)
                    messageTitle.isAllCaps = false
                    messageTitle.textSize = 18f
                    messageTitle.setTextColor(android.graphics.Color.BLACK)
                    unreadDot.visibility = View.GONE
                }
            }
        }

    }

    /**
     * A message counts as expired only when ValidToUtc is strictly before now, for example valid
     * to 09:00 and checked at 09:01; a null ValidToUtc means it never expires.
     */
    private fun checkExpiry(item: MessageOffline): Boolean {
        if (item.ValidToUtc != null) {
            val validTo = Calendar.getInstance()
            validTo.time = item.ValidToUtc
            return validTo.time.before(Calendar.getInstance().time)
        }
        return false
    }


    inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logo = view.findViewById<ImageView>(R.id.logo)
        val messageTitle = view.findViewById<JoynTextView>(R.id.messageTitle)
        val ingress = view.findViewById<JoynTextView>(R.id.ingress)
        val date = view.findViewById<JoynTextView>(R.id.dateMessageLabel)
        val messageExpiredLabel = view.findViewById<View>(R.id.includeExpiredLabel)
        val unreadDot = view.findViewById<ImageView>(R.id.unreadDot)
    }

    /**
     * The View is used only for its context; position must be a current adapter position.
     */
    fun showDeleteDialog(viewHolder: View, position: Int) {
        // The message is taken now: rows above it may go before the delete is confirmed.
        val message = items[position]
        AlertDialog.Builder(viewHolder.context)
                .setMessage(viewHolder.context.resources.getString(R.string.inbox_delete_dialog))
                .setPositiveButton(viewHolder.context.resources.getString(R.string.inbox_delete_dialog_confirm), { _, _ ->
                    remove(message)
                })
                .setNegativeButton(viewHolder.context.resources.getString(R.string.inbox_delete_dialog_cancel), null)
                .show()
    }


    override fun getItemCount(): Int = items.size

    /**
     * The list is changed only after the server and local delete succeed; a failed delete leaves
     * the row in place.
     */
    private fun remove(message: MessageOffline) {
        delete(message, object : OnActionListener {
            override fun onSuccess() {
                // the list may have changed while the request was running
                val index = items.indexOf(message)
                if (index >= 0) {
                    items.removeAt(index)
                    this@MessagesRecyclerAdapter.notifyItemRemoved(index)
                }
            }
        })
    }

    /**
     * The database row is deleted in doOnComplete, so only after the API call completes without
     * error; any error goes to ErrorHandler and onSuccess is not called.
     */
    private fun delete(message: MessageOffline, onActionListener: OnActionListener) {
        val delete = JoynApp.api.deleteMessage(message.Id, message.InstanceId)
                .doOnComplete { JoynApp.db.messageDao.delete(message) }

        delete
                .applySchedulers()
                .subscribe({ onActionListener.onSuccess() }, { ErrorHandler.show(it) })
    }
}
