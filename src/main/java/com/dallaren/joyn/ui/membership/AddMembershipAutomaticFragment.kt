/*
 * Sets up a screen for adding memberships automatically. On view creation it wires a search button
 * that swaps in the results fragment and an edit-profile button that opens the profile activity.
 * It then loads all available memberships and lists only loyalty ones with a logo. Tapping an
 * entry opens the add-membership activity for that subscription. On every resume it reads the
 * stored user data, closing the activity when there is none, and fills in the greeting and the
 * user's phone number and emails.
 */
package com.dallaren.joyn.ui.membership

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dallaren.joyn.R
import com.dallaren.joyn.auth.getUserData
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.ui.adapters.LogoAdapter
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.ui.useraccount.UserAccountProfileActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.buttons.SpinnerButton

class AddMembershipAutomaticFragment : BaseFragment(R.layout.add_membership_automatic) {

    companion object {
        const val FRAGMENT_NAME = "AddMembershipAutomaticFragment"
    }

    /**
     * Read on each access, so the fragment must be attached; it names the back-stack entry.
     */
    private val title: String
        get() = getString(R.string.Add_partner_automatically_page_title_text)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The results fragment replaces the whole activity content, and the back-stack entry lets
        // Back return here; nothing happens if the fragment is already detached.
        requireView().findViewById<SpinnerButton>(R.id.btnSearch).setOnClickListener {
            val resultsFragment = AddMembershipAutomaticResultsFragment()
            val activity = activity
            if (activity != null) {
                activity.supportFragmentManager
                        .beginTransaction()
                        .replace(android.R.id.content, resultsFragment)
                        .addToBackStack(title)
                        .commit()
            }
        }

        requireView().findViewById<Button>(R.id.editProfile).setOnClickListener {
            val intent = Intent(context, UserAccountProfileActivity::class.java)
            startActivity(intent)
        }

        // The request is added to disposable, and the results are shown only through the list
        // adapter.
        disposable.add(
                getApi().getAllAvailableMemberships()
                        .applySchedulers()
                        .subscribe({
                            val list = requireView().findViewById<RecyclerView>(R.id.list)
                            // Only loyalty memberships that have a logo are shown
                            fun mapCondition(item: MembershipForRegistration) = item.SubscriptionType.isLoyalty() && !item.LogoUrl.isNullOrEmpty()
                            // context!! throws if the fragment has been detached by the time an
                            // entry is tapped.
                            list.adapter = LogoAdapter(R.layout.automatic_partners, it.filter(::mapCondition)) { subscription ->
                                startActivity(AddMembershipActivity.create(context!!, subscription))
                            }
                        }, {
                            ErrorHandler.show(it)
                        }))
    }

    override fun onResume() {
        super.onResume()
        // Without user data the host activity finishes and the method returns before touching any
        // view.
        val userData = getUserData(context!!)
        if (userData == null) {
            activity?.finish()
            return
        }

        // A null first name makes the placeholder empty instead of printing "null".
        requireView().findViewById<TextView>(R.id.txtTitle).text = getString(R.string.Add_partner_automatically_title_text).replace("%FirstName%", userData.FirstName ?: "")
        val textBuilder = StringBuilder()
        // With number N, email A and one verified extra email B, the text is "N\n\nA\nB\n", so a
        // blank line separates the number from the emails.
        textBuilder.append(userData.LocalMsisdn).append("\n")
        if (userData.Email != null) {
            textBuilder
                    .append("\n")
                    .append(userData.Email).append("\n")
        }
        // Unverified extra emails are left out.
        for (email in userData.AvailableEmails.filter { it.Verified }) {
            textBuilder.append(email.Email).append("\n")
        }
        requireView().findViewById<TextView>(R.id.txtUserParameters).text = textBuilder.toString()
    }
}
