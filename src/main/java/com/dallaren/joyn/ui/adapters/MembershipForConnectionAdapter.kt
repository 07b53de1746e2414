/*
 * Lists memberships that can be connected, with each row showing a name and a logo. Tapping a row
 * replaces the activity's content with an AddMembershipVerifyFragment built for that item. The
 * transaction is added to the back stack, so pressing back returns to this list.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.MembershipForConnectionModel
import com.dallaren.joyn.ui.membership.AddMembershipVerifyFragment

class MembershipForConnectionAdapter(private val list: List<MembershipForConnectionModel>,
		private val fragmentMgr: FragmentManager) : RecyclerView.Adapter<CompanyViewHolder>() {

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CompanyViewHolder(LayoutInflater
		.from(parent.context)
		.inflate(R.layout.memberlist_company_item, parent, false))

	override fun getItemCount() = list.size

	override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) = with(holder.itemView) {

		val item = list[position]
		holder.title.text = item.Name
		Glide.with(context)
			.load(item.LogoUrl)
			.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
			.into(holder.logo)
		// Marks the logo view as activated, so any state-dependent drawable on it uses its
		// activated look.
		holder.logo.isActivated = true
		holder.itemView.setOnClickListener {
			fragmentMgr
				.beginTransaction()
				.replace(android.R.id.content, AddMembershipVerifyFragment.create(item))
				.addToBackStack("AddMembershipVerifyFragment")
				.commit()

		}
		// Makes the with block evaluate to Unit, which matches onBindViewHolder's return type in
		// this expression-bodied override.
		Unit
	}
}
