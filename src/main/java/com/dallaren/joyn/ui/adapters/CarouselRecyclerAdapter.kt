/*
 * Shows cards in a carousel, each in a holder that adds an unseen-message count badge. Setting
 * items replaces the list and redraws every row. On bind, card taps go through ClickDebouncer to
 * the caller's callback. If DataManager returns a membership for the card's provider, the barcode
 * button is shown or hidden and the badge is filled. The badge count is read from the database on
 * a background thread and then applied on the main thread.
 */
package com.dallaren.joyn.ui.adapters

import android.app.Activity
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import berlin.volders.badger.BadgeShape
import berlin.volders.badger.Badger
import berlin.volders.badger.CountBadge

import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.ui.partner.CarouselCardViewHolder
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ClickDebouncer
import com.dallaren.joyn.utils.showBarCode

class CarouselRecyclerAdapter(private val activity: Activity, private val onCardClicked: (cardModel: CardModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * There is no diffing: any new list rebinds every visible holder.
     */
    var items: List<CardModel> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.carousel_item, parent, false)
        return BadgedCardViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // This cast holds because onCreateViewHolder only ever creates BadgedCardViewHolder.
        val holder = viewHolder as BadgedCardViewHolder
        holder.bind(items[position])
        holder.cardLayout.setOnClickListener { ClickDebouncer.debounceClick { onCardClicked(item) } }
        // With no membership for this provider, the whole block below is skipped, so the barcode
        // button and badge are not touched for this item.
        val membership = DataManager.getMembership(items[position].providerId)
        membership?.let { membershipModel ->
            holder.barcodeButtonCarousel.visibility = if (item.hasValidBarcode() && !item.isExpired && !membershipModel.isPending) View.VISIBLE else View.GONE
            // A tap logs the analytics event first, then shows the barcode using this item's value
            // and type.
            holder.barcodeButtonCarousel.setOnClickListener { ClickDebouncer.debounceClick { Analytics.logEvent("barcode_carousel", "engagement"); showBarCode(item.barcodeValue, item.barcodeType, activity) } }
            // Count unseen messages off the main thread, then update the badge on it
            AsyncTask.execute {
                // A missing providerSettings or providerIntId gives a count of 0, which hides the
                // badge.
                val unseenMessagesCount = item.providerSettings?.providerIntId?.let {
                    JoynApp.db.messageDao.unseenMessages(it)
                } ?: 0
                // The view changes must run on the UI thread, so the result is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    // badge is null when the layout has no notificationBadge view, and ?. then
                    // skips each update.
                    holder.badge?.count = unseenMessagesCount
                    // For example, 3 unseen messages show a badge reading 3, and 0 hides it.
                    if (unseenMessagesCount == 0) {
                        holder.badge?.setVisible(false, false)
                    } else {
                        holder.badge?.setVisible(true, false)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    class BadgedCardViewHolder(itemView: View) : CarouselCardViewHolder(itemView) {
        /**
         * Attaches a centred red circle badge with white text to the notificationBadge image
         * through Badger.sett. It stays null if that view is absent.
         */
        val badge = itemView.findViewById<ImageView>(R.id.notificationBadge)?.let {
            val bgColor = ContextCompat.getColor(itemView.context, R.color.brightRed)
            val txtColor = ContextCompat.getColor(itemView.context, R.color.white)
            Badger.sett(it, CountBadge.Factory(BadgeShape.circle(1f, Gravity.CENTER), bgColor, txtColor))
        }
    }
}
