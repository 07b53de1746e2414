/*
 * Keeps references to one company row's logo, name, partner header, added label and image, and
 * root layout. They are found once when the holder is built and kept in mutable fields.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.dallaren.joyn.R

class CompanyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var logo: ImageView = itemView.findViewById(R.id.logo)
    var title: TextView = itemView.findViewById(R.id.titleCompanyName)
    var partnerHeader: TextView = itemView.findViewById(R.id.partnerHeader)
    var addedLabel: TextView = itemView.findViewById(R.id.addedLabel)
    var addedImage: ImageView = itemView.findViewById(R.id.addedImage)
    var rootLayout: RelativeLayout = itemView.findViewById(R.id.root)
}
