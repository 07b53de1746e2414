/*
 * Renders one card in a RecyclerView carousel: bind reads a CardModel and its providerSettings,
 * sets the name text and colour, shows either a Glide-loaded provider logo or letters built from
 * the issuer, tints the layout background with the brand colour, and dims the card for pending or
 * expired states. Membership state comes from DataManager by providerId, and a pending membership
 * outranks the card's own expiry flags. Visibility and opacity are set in both branches of each
 * check, so a recycled holder does not keep the previous card's look.
 */
package com.dallaren.joyn.ui.partner

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.ProviderSettings
import com.dallaren.joyn.views.JoynTextView

import de.hdodenhof.circleimageview.CircleImageView

open class CarouselCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val cardLayout: ConstraintLayout = view.findViewById(R.id.carouselCardLayout)
    private val txtIssuer: JoynTextView = view.findViewById(R.id.carouselCardName)
    private val carouselLogo: CircleImageView = view.findViewById(R.id.logoCarouselCard)
    private val manualCardAbbreviation: JoynTextView = view.findViewById(R.id.manualCardNameAbbr)
    private val expired = view.findViewById<View>(R.id.card_expired_label)
    private val pending = view.findViewById<View>(R.id.card_pending_label)
    private val popularCardPartnerLabel = view.findViewById<TextView>(R.id.popular_card_partner_label)
    val barcodeButtonCarousel: ImageButton = view.findViewById(R.id.barcodeButtonCarousel)

    /**
     * Created once per holder from the item view's context and reused by every bind call.
     */
    val glide: RequestManager = (Glide.with(view.context))

    fun bind(card: CardModel) {
        val providerSettings = card.providerSettings

        // For provider cards a null or unparsable brandTextColorHex is caught and ignored, so the
        // text keeps its current colour.
        if (!card.isManualCard) {
            try {
                txtIssuer.setTextColor(Color.parseColor(providerSettings?.brandTextColorHex))
            } catch (e: Throwable) {

            }

        } else {
            //Manual card name color comes from the provider's brandTextColorHex, else white
            txtIssuer.setTextColor(try { Color.parseColor(providerSettings?.brandTextColorHex) } catch (e: Throwable) { Color.WHITE })
        }

        val cardName = providerSettings?.name;
        val issuer: String?

        if (card.isManualCard) {
            txtIssuer.text = card.issuer
            issuer = card.issuer
        } else {
            txtIssuer.text = cardName
            issuer = providerSettings?.name
        }

        if (card.isManualCard) {
            // A manual card with a non-empty issuer gets letters in a fixed red instead of an
            // image, e.g. issuer "Book Club" shows "BC"; a manual card with no issuer falls back
            // to the provider logo.
            if (!issuer.isNullOrEmpty()) {
                carouselLogo.visibility = View.GONE
                manualCardAbbreviation.visibility = View.VISIBLE
                val manualLogoLetters = getManualLogoLetters(issuer!!)
                manualCardAbbreviation.text = manualLogoLetters.toUpperCase()
                manualCardAbbreviation.setTextColor(Color.parseColor("#FF4C3C"))
            } else {
                carouselLogo.visibility = View.VISIBLE
                manualCardAbbreviation.visibility = View.GONE
                glide.load(providerSettings?.logoImageUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                        .into(carouselLogo)
            }
        } else {
            carouselLogo.visibility = View.VISIBLE
            manualCardAbbreviation.visibility = View.GONE

            glide.load(providerSettings?.logoImageUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .into(carouselLogo)
        }

        // Missing provider settings or a malformed colour give the default grey.
        val backgroundColor = try { Color.parseColor(providerSettings?.brandColorHex) } catch (e: Throwable) { Color.parseColor(ProviderSettings().brandColorHex) }

        // mutate() gives this view its own drawable state, so recolouring does not change other
        // views inflated from the same background resource; drawable types other than these three
        // keep their colour.
        val background = cardLayout.background
        if (background is ShapeDrawable) {
            (background.mutate() as ShapeDrawable).paint.color = backgroundColor
        } else if (background is GradientDrawable) {
            (background.mutate() as GradientDrawable).setColor(backgroundColor)
        } else if (background is ColorDrawable) {
            (background.mutate() as ColorDrawable).color = backgroundColor
        }

        // Pending wins over expiry: a card that is both pending and expired shows only the pending
        // label.
        val isPending = DataManager.getMembership(card.providerId)?.isPending ?: false
        if (isPending) {
            pending.visibility = View.VISIBLE
            expired.visibility = View.GONE
            applyPendingState()
            pending.alpha = 1f
        } else {
            // Expired, deleted and pending-deletion cards share the expired label and the dimmed
            // look.
            if (card.isExpired || card.isDeleted || card.isPendingDeletion) {
                expired.visibility = View.VISIBLE
                pending.visibility = View.GONE
                applyPendingState()
                expired.alpha = 1f
            } else {
                // Every value dimmed by applyPendingState is restored here, since this holder may
                // last have shown a dimmed card.
                expired.visibility = View.GONE
                pending.visibility = View.GONE

                cardLayout.background.alpha = 255

                carouselLogo.alpha = 1f
                txtIssuer.alpha = 1f
                manualCardAbbreviation.alpha = 1f
                expired.alpha = 0f
            }
        }

        // INVISIBLE rather than GONE keeps the label's space in the layout for non-partner cards.
        if(card.isPartnerCard) {
            popularCardPartnerLabel.background = setBackgroundColorAndRetainShape(Color.WHITE, popularCardPartnerLabel.background)
            popularCardPartnerLabel.visibility = View.VISIBLE
        } else {
            popularCardPartnerLabel.visibility = View.INVISIBLE
        }
    }

    /**
     * Recolours the given drawable in place after mutate() and returns the same reference for the
     * caller to reassign; other drawable types come back unchanged.
     */
    private fun setBackgroundColorAndRetainShape(color: Int, background: Drawable): Drawable
    {

        if (background is ShapeDrawable) {
            (background.mutate() as ShapeDrawable).paint.color = color
        } else if (background is GradientDrawable) {	// Keeps the drawable's shape attributes such as corner radius
            (background.mutate() as GradientDrawable).setColor(color)
        } else if (background is ColorDrawable) {
            (background.mutate() as ColorDrawable).color = color
        }

        return background
    }

    /**
     * 102 of 255 is 0.4, matching the 0.4f alpha on the logo, name and letters; the normal branch
     * of bind sets all of these back to full.
     */
    private fun applyPendingState() {
        //Dims the card to 40% opacity
        cardLayout.background.alpha = 102
        carouselLogo.alpha = 0.4f
        txtIssuer.alpha = 0.4f
        manualCardAbbreviation.alpha = 0.4f
    }

    /**
     * Splits on single spaces and takes the first letter of each of the first two pieces, or the
     * first two letters of a lone word: "Coffee House Cafe" gives "CH", "Deli" gives "De", "A"
     * gives "A". Empty pieces from repeated spaces are skipped but still count, so "a  b" gives
     * only "a". bind only calls this with a non-empty issuer, so the lone-word branch always has a
     * first letter.
     */
    private fun getManualLogoLetters(cardName: String): String {
        val nameSplit = cardName.split(" ")

        var out = StringBuilder()

        if (nameSplit.size > 1) {
            val limitedCardNameSplit = nameSplit.take(2);
            for (name in limitedCardNameSplit) {
                if (name.isNotEmpty()) {
                    out.append(name[0])
                }

            }
        } else {
            val name = nameSplit[0]
            if (name.length > 1) {
                out.append(name[0])
                out.append(name[1])
            } else {
                out.append(name[0])
            }
        }

        return out.toString()
    }


}
