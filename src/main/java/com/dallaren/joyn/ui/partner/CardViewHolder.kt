/*
 * Renders one CardModel into a card layout, serving both as a RecyclerView holder and as a direct
 * binder for the full-screen activity. The views are looked up once at construction, and bind sets
 * rounded clipping, the text color, a Glide-loaded glossy image and text lines that differ for
 * manual cards. It also sets the expiry date and status labels, combining card flags with the
 * membership fetched from DataManager by providerId.
 */
package com.dallaren.joyn.ui.partner

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.utils.GlossBitmapTransformation
import com.dallaren.joyn.utils.RoundRectOutline

open class CardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * bind assumes that every one of these ids exists in the view passed in.
     */
    private val txtIssuer: TextView = view.findViewById(R.id.txtIssuer)
    private val txtMemberName: TextView = view.findViewById(R.id.txtMemberName)
    private val txtMemberNumber: TextView = view.findViewById(R.id.txtMemberNumber)
    private val txtExpirationDate: TextView = view.findViewById(R.id.txtExpirationDate)
    private val imgMemberCard: ImageView = view.findViewById(R.id.image)
    private val imgBarCodeIcon: ImageView = view.findViewById(R.id.imgBarCodeIcon)
    private val pending = view.findViewById<View>(R.id.pending)
    private val expired = view.findViewById<View>(R.id.expired)
    private val pendingMembershipRemoval: View = view.findViewById<View>(R.id.membership_pending_deletion)
    private val membershipDeleted: View = view.findViewById<View>(R.id.membership_deleted)
    /**
     * Tied to the view's context, so image loads follow that context's lifecycle.
     */
    val glide: RequestManager = Glide.with(view.context)

    fun bind(card: CardModel) {
        itemView.run {
            // RoundRectOutline together with clipToOutline clips the image and contents to rounded
            // corners.
            outlineProvider = RoundRectOutline
            clipToOutline = true
        }

        // Set the text color
        val textColor = if (card.isManualCard) {
            // A missing or malformed brand color falls back to white, the default brand text color.
            try { Color.parseColor(card.providerSettings?.brandTextColorHex) }
            catch (error: Throwable) { Color.WHITE }
        } else {
            // Unparsable or missing colors give 0, a fully transparent ARGB value, which makes the
            // text invisible.
            try { Color.parseColor(card.textColorHex) }
            catch (error: Throwable) {  0 }
        }

        txtMemberName.setTextColor(textColor)
        txtMemberNumber.setTextColor(textColor)
        txtExpirationDate.setTextColor(textColor)

        // Set image and text
        glide.load(card.imageUrl)
                .apply(RequestOptions
                        .diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(R.drawable.manual)
                        .transform(GlossBitmapTransformation))
                .into(imgMemberCard)

        // Only manual cards show the issuer line; other cards show it empty.
        txtIssuer.text = if (card.isManualCard) card.issuer else ""

        // Manual cards show just the membership number, while other cards show the two provider
        // text lines.
        if (card.isManualCard) {
            txtMemberName.text = "" // Don't show anything since the image shows it
            txtMemberNumber.text = card.membershipNumber
        } else {
            txtMemberName.text = card.cardTextLineOne
            txtMemberNumber.text = card.cardTextLineTwo
        }

        card.validTo?.run {
            // The format "MM/yy" gives a two-digit month and year, and a null validTo hides the
            // field.
            txtExpirationDate.text = DateFormat.format("MM/yy", this)
            txtExpirationDate.visibility = View.VISIBLE
        } ?: run {
            txtExpirationDate.visibility = View.GONE
        }

        // Get membership state
        val providerId = card.providerId
        // isPending comes from the membership record, while expired and pending-deletion come from
        // the card itself. No membership means the card is not pending.
        val membership = DataManager.getMembership(card.providerId)
        val isPending = membership?.isPending ?: false

        // Show the barcode icon and status labels
        imgBarCodeIcon.visibility = if (card.hasValidBarcode()) View.VISIBLE else View.GONE
        pending.visibility = if (isPending) View.VISIBLE else View.GONE
        expired.visibility = if (card.isExpired) View.VISIBLE else View.GONE
        pendingMembershipRemoval.visibility = if (card.isPendingDeletion) View.VISIBLE else View.GONE
        // The label shows only when a membership exists and is marked deleted.
        membershipDeleted.visibility = if (DataManager.getMembership(providerId)?.isDeleted == true) View.VISIBLE else View.GONE
    }

    /**
     * Shows the label without a rebind; the next bind resets it from card.isPendingDeletion.
     */
    fun showDeletionPendingLabel() {
        pendingMembershipRemoval.visibility = View.VISIBLE
    }
}
