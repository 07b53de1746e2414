/*
 * Shows CardTile items as clickable tiles, each with an icon, a localized title and a red circular
 * count badge. When the adapter is built, it rewrites each tile's icon string in place into the
 * name form that IconicsDrawable is given. onBindViewHolder stores the bound tile in the row's
 * tag. The click listener set once in onCreateViewHolder reads that tag back and passes the tile
 * to onClick.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import berlin.volders.badger.BadgeShape
import berlin.volders.badger.Badger
import berlin.volders.badger.CountBadge

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.CardTile
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView

class TilesAdapter(list: List<CardTile>, private val onClick: (CardTile) -> Unit) :
    RecyclerView.Adapter<TilesAdapter.ViewHolder>() {
    /**
     * map changes the icon field on the caller's own CardTile objects, so the resulting list holds
     * those same changed instances.
     */
    val list: List<CardTile> = list.map {
        // replace fa prefix with faw prefix, to use with library IconicsImageView
        it.icon = it.icon.iconMap()
        it
    }

    /**
     * Keeps the last space-separated word and swaps every "fa-" for "faw-": "fa fa-group" becomes
     * "fa-group" and then "faw-group". Two converted names are then replaced by other names, and
     * any other name passes through unchanged.
     */
    private fun String.iconMap(): String {
        //iconName e.g. "fa fa-group"
        return this.split(" ").last().replace("fa-", "faw-").let {
            return@let when (it) {
                "faw-automobile" -> "faw-car"
                "faw-hotel" -> "faw-bed"
                else -> it
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tile_item, parent, false)
        // The listener is attached once per created view but reads the tag on each click, so it
        // always sees the tile most recently bound to that recycled view.
        view.setOnClickListener { onClick(it.tag as CardTile) }
        return ViewHolder(view)
    }
    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        val context = holder.itemView.context

        holder.itemView.tag = item
        holder.icon.icon = IconicsDrawable(context, item.icon)
        holder.lblTitle.text = item.getLokaliseLabel(context)
        val backgroundColor = ContextCompat.getColor(context, R.color.brightRed)
        val textColor = ContextCompat.getColor(context, R.color.white)
        // A new badge factory is built on every bind, always with the brightRed fill and white
        // text.
        val factory = CountBadge.Factory(
            BadgeShape.circle(1F, Gravity.CENTER),
            backgroundColor,
            textColor
        )
        // Badger.sett returns a CountBadge for the row's notificationBadge view, and setCount
        // shows the tile's notificationsLocal value.
        val circle: CountBadge = Badger.sett(holder.notificationBadge, factory)
        circle.setCount(item.notificationsLocal)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: IconicsImageView = v.findViewById(R.id.icon)
        val lblTitle: TextView = v.findViewById(R.id.lblTitle)
        val notificationBadge: ImageView = v.findViewById(R.id.notificationBadge)
    }
}
