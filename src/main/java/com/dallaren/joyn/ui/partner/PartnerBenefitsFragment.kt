/*
 * Shows a list of benefits in a RecyclerView, taking them either from a serialized list in the
 * arguments or from the API by partner id. The two prepareBundle overloads build the two argument
 * shapes the fragment reads: the list form puts "benefits", "position" and "cardName", and the id
 * form puts Intent.EXTRA_UID and "cardName". onViewCreated chooses its path by whether "benefits"
 * is present. onResume sets the activity title from "cardName" each time the fragment comes back.
 */
package com.dallaren.joyn.ui.partner

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Benefit
import com.dallaren.joyn.ui.adapters.BenefitsRecyclerAdapter
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.applySchedulers
import kotlinx.android.synthetic.main.partner_benefits_fragment.*

class PartnerBenefitsFragment : FullscreenFragment(R.layout.partner_benefits_fragment) {

    override val titleRes = R.string.Partner_page_benefits_tile_link

    override fun onResume() {
        super.onResume()
        // Bundle.getString with a default gives "" when the key is absent, so the name is null
        // only when there are no arguments.
        val name: String? = arguments?.getString("cardName", "")
        activity?.title = name
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager

        val name: String? = arguments?.getString("cardName", "")
        val benefits = arguments?.get("benefits")
        if (benefits != null) { // If benefits are not null we get the position from arguments.
            val position = getArguments()?.get("position") as Int
            // The scroll is requested before the adapter exists, and the layout manager applies it
            // at the next layout pass. The offset is in pixels from the top edge.
            linearLayoutManager.scrollToPositionWithOffset(position, 20)
            recyclerView?.let {
                // The header joins the card name and the lowercased title. For example, name
                // "Gold" with title text "Perks" gives "Gold perks".
                it.adapter = BenefitsRecyclerAdapter(
                    (benefits as ArrayList<Benefit>).toMutableList(),
                    recyclerView,
                    "$name ${getString(titleRes).toLowerCase()}"
                )
            }
        } else {
            // A missing id falls back to -1, which is still sent to the API.
            val partnerId = arguments!!.getInt(Intent.EXTRA_UID, -1)
            // The dialog cannot be cancelled by the user. doFinally dismisses it on both success
            // and error.
            val progressDialog = ProgressDialog(activity).apply {
                setCancelable(false)
                show()
            }

            disposable.add(api.getPartnerMemberBenefits(partnerId)
                .applySchedulers()
                .doFinally { progressDialog.dismiss() }
                .subscribe({ benefits ->
                    recyclerView?.let {
                        it.adapter = if (name != null) {
                            BenefitsRecyclerAdapter(
                                benefits.toMutableList(),
                                recyclerView,
                                "$name ${getString(titleRes).toLowerCase()}"
                            )
                        } else {
                            BenefitsRecyclerAdapter(
                                benefits.toMutableList(),
                                recyclerView
                            )
                        }
                    }
                },
                    {
                        // On error an offline placeholder is shown, and its button leaves the
                        // screen through the activity's back handling.
                        noInternetHolderLayout.visibility = View.VISIBLE
                        goBackButton.setOnClickListener { activity?.onBackPressed() }
                    })
            )
        }
    }

    companion object {

        /**
         * This is the id form of the arguments. A null name is stored as null, which getString
         * then reads back as "".
         */
        fun prepareBundle(partnerId: Int, name: String?
        ) = Bundle().apply {
            putInt(Intent.EXTRA_UID, partnerId)
            putString("cardName", name)
        }

        fun prepareBundle(benefits: List<Benefit>, name: String, position: Int = 0
        ) = Bundle().apply {
            // The items are copied into an ArrayList because putSerializable needs a Serializable
            // value and List itself is not one.
            val arrayListBenefits = ArrayList<Benefit>()
            benefits.forEach { arrayListBenefits.add(it) }

            putSerializable("benefits", arrayListBenefits)
            putInt("position", position)
            putString("cardName", name)
        }
    }
}
