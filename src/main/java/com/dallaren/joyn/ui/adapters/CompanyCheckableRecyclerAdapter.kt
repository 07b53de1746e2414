/*
 * Lists memberships as checkable rows, each with a logo and a name. The checked state lives in the
 * CheckableCompanyItem objects the caller passes in. Tapping a row toggles its CheckedTextView and
 * writes the new state back to that item, so the caller's own list holds the selections. Logos
 * load through Glide.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.MembershipForConnectionModel

class CompanyCheckableRecyclerAdapter(private val checkableList: List<CheckableCompanyItem>) : RecyclerView.Adapter<CompanyCheckableRecyclerAdapter.CheckableCompanyViewHolder>() {
    class CheckableCompanyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var logo: ImageView = itemView.findViewById(R.id.logo)
        var title: CheckedTextView = itemView.findViewById(R.id.title)
    }

    /**
     * checked is mutable because it is the row's state across recycling. The click handler writes
     * it and each bind reads it back.
     */
    data class CheckableCompanyItem(
            var membership: MembershipForConnectionModel,
            var checked: Boolean
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckableCompanyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_checkable_company_item, parent, false)
        return CheckableCompanyViewHolder(v)
    }

    override fun getItemCount() = checkableList.size

    override fun onBindViewHolder(holder: CheckableCompanyViewHolder, position: Int) {
        val context = holder.itemView.context
        val checkableItem = checkableList[position]
        holder.title.text = checkableItem.membership.Name
        // Holders are reused, so the stored state must be restored on every bind.
        holder.title.isChecked = checkableItem.checked
        Glide.with(context)
                .load(checkableItem.membership.LogoUrl)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                .into(holder.logo)
        // The row toggles first and then copies the result. For example, unchecked becomes
        // checked, and then checked becomes true.
        holder.itemView.setOnClickListener {
            holder.title.toggle()
            checkableItem.checked = holder.title.isChecked
        }
    }
}
