/*
 * Shows membership cards in a RecyclerView, using a layout resource chosen by the caller. Each
 * bind loads the logo with Glide, sets the name and sends clicks to onClicked with that item. It
 * also recolours the card background to the brand colour while keeping the drawable's shape.
 * Loyalty items additionally show a partner label recoloured white, and every other item hides
 * that label.
 */
package com.dallaren.joyn.ui.adapters

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.support.annotation.LayoutRes
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.utils.GlideApp

class LogoAdapter(
    @LayoutRes val layout: Int,
    private val list: List<MembershipForRegistration>,
    private val onClicked: (MembershipForRegistration) -> Unit
) :
    RecyclerView.Adapter<LogoAdapter.MostPopularVH>() {
    class MostPopularVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.logo)
        /**
         * The title is nullable, so a layout without R.id.title still binds, and its text is
         * simply not set.
         */
        val title: TextView? = itemView.findViewById(R.id.title)
        val layout: ConstraintLayout = itemView.findViewById(R.id.layoutPopularCardItem)
        val partnerLabel: TextView = itemView.findViewById(R.id.popularCardPartnerLabel)
        /**
         * Both drawables are captured once per holder, so each rebind recolours the drawable this
         * holder already owns.
         */
        val partnerLabelDrawable: Drawable = partnerLabel.background
        val cardBackgroundDrawable: Drawable = layout.background
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MostPopularVH {
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return MostPopularVH(
            view
        )
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: MostPopularVH, position: Int) {

        val item = list[position]
        item.let {

            GlideApp.with(holder.image)
                .load(item.LogoUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(holder.image)

            holder.title?.text = item.Name
            holder.itemView.setOnClickListener {
                onClicked(item)
            }
            // BrandColorHex must be in a form Color.parseColor accepts, such as "#RRGGBB". A
            // malformed value makes parseColor throw IllegalArgumentException during bind.
            holder.layout.background = setBackgroundColorAndRetainShape(
                Color.parseColor(item.BrandColorHex),
                holder.cardBackgroundDrawable
            )

        }
        // only apply this for loyalty partner
        item.apply {
            // Inside apply, SubscriptionType resolves to the item's own property. Both branches
            // set the label's visibility, so recycled rows never keep a stale label.
            if (SubscriptionType.isLoyalty()) {
                holder.partnerLabel.visibility = View.VISIBLE
                holder.partnerLabel.background = setBackgroundColorAndRetainShape(
                    Color.WHITE,
                    holder.partnerLabelDrawable
                )
            } else {
                holder.partnerLabel.visibility = View.GONE
            }
        }
    }

    /**
     * mutate() gives this view's drawable its own state, so recolouring one card does not change
     * other views that share state from the same resource. Only shape, gradient and colour
     * drawables are recoloured; any other type is returned as is.
     */
    private fun setBackgroundColorAndRetainShape(color: Int, background: Drawable): Drawable {
        if (background is ShapeDrawable) {
            (background.mutate() as ShapeDrawable).paint.color = color
        } else if (background is GradientDrawable) {
            (background.mutate() as GradientDrawable).setColor(color)
        } else if (background is ColorDrawable) {
            (background.mutate() as ColorDrawable).color = color
        }

        // The same drawable object is returned, so assigning it back as the background keeps its
        // shape and corners.
        return background
    }
}
