/*
 * Shows a fullscreen grid of up to nine popular memberships observed from AddMembershipViewModel.
 * Tapping a logo opens AddMembershipActivity for that membership, and tapping elsewhere on the
 * view opens AddMembershipListActivity.
 */
package com.dallaren.joyn.ui.membership

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.viewmodel.AddMembershipViewModel
import com.dallaren.joyn.ui.adapters.LogoAdapter

class MostPopularPartnersFragment : FullscreenFragment(R.layout.add_membership_popular) {

    override val titleRes: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnClickListener {
           startActivity(AddMembershipListActivity.create(context!!))
        }
        // Observes with the fragment as owner and ignores a null list. Each new list replaces the
        // grid adapter and keeps only the first nine entries, so a list of twelve memberships
        // shows nine and a list of four shows four.
        ViewModelProviders.of(this).get(AddMembershipViewModel::class.java).popularMembers.observe(this, Observer {
            it?.let {
                val grid = requireView().findViewById<RecyclerView>(R.id.grid)
                val popular = it.take(9)
                grid.adapter = LogoAdapter(
                    R.layout.popular_member_item,
                    popular,
                    { membership -> startActivity(AddMembershipActivity.create(context!!, membership)) }
                )
            }
        })
    }
}
