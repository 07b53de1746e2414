/*
 * Lists memberships the server reports as possibly existing for the signed-in user, and lets the
 * user add the ones that need no extra input. Each onResume hides all result sections, reloads the
 * list and shows the user's phone number and verified emails. The list is split in two: entries
 * with no required fields become pre-checked items, and the rest go to a separate list. Submitting
 * turns the checked items into requests and sends them one after another from a shared queue. When
 * the queue drains, the spinner is hidden and the list reloaded. If that reload finds nothing
 * after a submission, the app moves to the main screen instead of showing the empty state.
 */
package com.dallaren.joyn.ui.membership

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dallaren.joyn.R
import com.dallaren.joyn.api.requests.AddExistingMembershipRequest
import com.dallaren.joyn.auth.getUserData
import com.dallaren.joyn.data.model.MembershipForConnectionModel
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.adapters.CompanyCheckableRecyclerAdapter
import com.dallaren.joyn.ui.adapters.CompanyCheckableRecyclerAdapter.CheckableCompanyItem
import com.dallaren.joyn.ui.adapters.MembershipForConnectionAdapter
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.ui.useraccount.UserAccountProfileActivity
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.buttons.SpinnerButton

class AddMembershipAutomaticResultsFragment : FullscreenFragment(R.layout.add_membership_automatic_results) {

    /**
     * Rebuilt by displayMatchedResults on each successful load and read by
     * createAddMemberhipsRequestList, so a load must finish before submit uses it.
     */
    private lateinit var checkableList : List<CheckableCompanyItem>
    /**
     * Set when submit queues at least one request and cleared by the next load that finds nothing;
     * it decides between opening the main screen and showing the empty view.
     */
    private var hasAddedSomeMemberships = false

    override val titleRes = R.string.Add_partner_automatically_page_title_text

    internal lateinit var user: User

    /**
     * Inflates layoutRes without attaching it to the container; the value from super is not
     * returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SpinnerButton>(R.id.btnSubmit).setOnClickListener { _ ->
            submit()
        }
        // Both profile buttons open the same activity. Coming back from it runs onResume again,
        // which reloads results and refreshes the shown user details.
        requireView().findViewById<SpinnerButton>(R.id.btnUpdateProfile).setOnClickListener { _ ->
            val intent = Intent(context, UserAccountProfileActivity::class.java)
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.editProfile).setOnClickListener { _ ->
            startActivity(Intent(context, UserAccountProfileActivity::class.java))
        }


    }

    override fun onResume() {
        super.onResume()
        // All three sections stay hidden until the load response decides which ones to show.
        requireView().findViewById<LinearLayout>(R.id.viewResultList).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.viewOtherList).visibility = View.GONE
        requireView().findViewById<View>(R.id.viewNothingFound).visibility = View.GONE

        // The load starts before the stored user is checked, so it can still run when the activity
        // is about to finish.
        getPossibleMemberships()

        // Without stored user data the host activity is closed and nothing below runs.
        val storedUser = getUserData(context!!)
        if (storedUser == null) {
            activity?.finish()
            return
        }
        user = storedUser

        // One value per line: the phone number, then Email if it is non-null, then each verified
        // address. For example, a null Email with two verified addresses gives three lines.
        val data = StringBuilder()
        data.append(user.LocalMsisdn).append("\n")
        if (user.Email != null) {
            data.append(user.Email).append("\n")
        }
        data.append(TextUtils.join("\n", user.AvailableEmails.filter { it.Verified }.map { it.Email }))

        requireView().findViewById<TextView>(R.id.txtUserParameters).text = data.toString()
    }

    private fun getPossibleMemberships() {
        disposable.add(api.getPossibleExisting().applySchedulers()
                .subscribe({
                    // Entries with an empty FieldsRequired go to matched. For example, three
                    // models where one has required fields give two matched entries and one other.
                    val (matched, other) = it.partition { model -> model.FieldsRequired.isEmpty() }
                    displayMatchedResults(matched)
                    displayOtherResults(other)

                    var found = false
                    // checkableList was just rebuilt from matched, so its size here equals
                    // matched.size.
                    if (checkableList.isNotEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.viewResultList).visibility = View.VISIBLE
                        found = true
                    }
                    else {
                        requireView().findViewById<LinearLayout>(R.id.viewResultList).visibility = View.GONE
                    }
                    if (other.isNotEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.viewOtherList).visibility = View.VISIBLE
                        found = true
                    }
                    else {
                        requireView().findViewById<LinearLayout>(R.id.viewOtherList).visibility = View.GONE
                    }
                    if (found) {
                        requireView().findViewById<View>(R.id.viewNothingFound).visibility = View.GONE
                    }
                    else {
                        if (hasAddedSomeMemberships) {
                            // The flag is reset before navigating, so a later empty load shows the
                            // empty view instead of navigating again.
                            hasAddedSomeMemberships = false
                            startActivity(MainActivity.create(context!!))
                        }
                        else {
                            requireView().findViewById<View>(R.id.viewNothingFound).visibility = View.VISIBLE
                        }
                    }
                }, { throwable ->
                    ErrorHandler.show(throwable)
                }))
    }

    /**
     * Shared queue whose head is the request currently in flight. submit fills it, and
     * processNextInQue removes entries as each call finishes.
     */
    private lateinit var addExistingMembershipRequestList: MutableList<AddExistingMembershipRequest>

    private fun submit() {
        requireView().findViewById<SpinnerButton>(R.id.btnSubmit).showSpinner()

        // Each submit replaces the queue with the currently checked items.
        addExistingMembershipRequestList = createAddMemberhipsRequestList().toMutableList()
        if (addExistingMembershipRequestList.size > 0) {
            hasAddedSomeMemberships = true
            processNextInQue()
            Analytics.log("automatic_search")
        }
    }

    // Sends the queued requests one at a time, then reloads the list once the queue is empty
    private fun processNextInQue() {
        if (addExistingMembershipRequestList.isNotEmpty()) {
            val request = addExistingMembershipRequestList[0]
            // Calls run strictly in sequence because the next one starts only from doFinally.
            disposable.add(api.addExistingMembership(request.id, request.memberId, request.fields).applySchedulers()
                    .doFinally {
                        addExistingMembershipRequestList.removeAt(0)
                        processNextInQue()
                    }
                    .subscribe({
                    }, { ErrorHandler.show(it) }))
        }
        else {
            // The hide is posted to the button's message queue instead of being run directly.
            requireView().findViewById<SpinnerButton>(R.id.btnSubmit)?.post {
                requireView().findViewById<SpinnerButton>(R.id.btnSubmit).hideSpinner()
            }
            // The reload shows the list without the memberships that were just added.
            getPossibleMemberships()
        }
    }

    private fun displayMatchedResults(matched: List<MembershipForConnectionModel>) {
        // Every matched entry starts checked, so submitting without changes adds all of them.
        checkableList = matched.map { CheckableCompanyItem(it, true) }
        requireView().findViewById<RecyclerView>(R.id.resultList).adapter = CompanyCheckableRecyclerAdapter(checkableList)
    }

    private fun displayOtherResults(other: List<MembershipForConnectionModel>) {
        if (other.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.viewOtherList).visibility = View.VISIBLE
            // The adapter for entries that need more input gets the host activity's fragment
            // manager.
            requireView().findViewById<RecyclerView>(R.id.otherList).adapter = MembershipForConnectionAdapter(other, activity!!.supportFragmentManager)
        }
        else {
            requireView().findViewById<LinearLayout>(R.id.viewOtherList).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.otherList).adapter = null
        }
    }

    private fun createAddMemberhipsRequestList() : List<AddExistingMembershipRequest> {
        val list = mutableListOf<AddExistingMembershipRequest>()
        // Only checked items become requests. Their fields map is empty because matched entries
        // had no required fields.
        for (item in checkableList.filter { it.checked }) {
            list.add(
                AddExistingMembershipRequest().apply {
                    id = item.membership.Id
                    memberId = item.membership.MemberId
                    fields = HashMap()
                })
        }
        return list
    }

}
