/*
 * Shows a searchable list of memberships that can be registered, followed by a final row that
 * either offers to add a custom card or says nothing matched. filterList turns fullList, the
 * current text and the partner flag into filteredList, a mixed list of MembershipForRegistration
 * and AddOther rows. getItemViewType maps each row's runtime class to a view type, and
 * onCreateViewHolder and onBindViewHolder switch on that type. Assigning fullList or calling
 * filter rebuilds the rows and notifies the view. Until one of those runs, filteredList is null
 * and nothing is shown.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.ui.membership.AddCustomMembershipFragment
import com.dallaren.joyn.ui.membership.AddMembershipActivity
import com.dallaren.joyn.ui.partner.CardActivity

class MembershipForRegistrationAdapter(
    val fragmentManager: FragmentManager,
    list: List<MembershipForRegistration>,
    var filter: String = "",
    var partnerFilter: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The setter does not run for the constructor value, so the initial list gives no rows until
     * it is reassigned or filtered. Each assignment reapplies the stored filter and partnerFilter
     * before notifying.
     */
    var fullList: List<MembershipForRegistration> = list
        set(value) {
            field = value
            filteredList = null
            filterList(filter, partnerFilter)
            notifyDataSetChanged()
        }

    /**
     * Rows in display order: the matching memberships, then one AddOther. It is typed Any? because
     * getItemViewType and onBindViewHolder branch on each row's class.
     */
    private var filteredList: List<Any?>? = null

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.title)
    }

    /**
     * Marker for the trailing row. noResult is true when no membership matched, which switches its
     * title to the no-results text.
     */
    class AddOther(val noResult: Boolean)

    inner class OtherCardHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.other_cards_headline)
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the hash of the row's class, so onCreateViewHolder must compare against
        // the same class hashes. A null row would throw here.
        return filteredList!![position]!!::class.java.hashCode()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val view: View

        if (viewType == String::class.java.hashCode()) {
            view = LayoutInflater.from(context).inflate(
                R.layout.memberlist_header_item,
                parent, false
            )
            return HeaderViewHolder(view)
        }
        if (viewType == MembershipForRegistration::class.java.hashCode()) {
            view = LayoutInflater.from(context).inflate(
                R.layout.memberlist_partner_company_item,
                parent, false
            )
            return CompanyViewHolder(view)
        }
        if (viewType == AddOther::class.java.hashCode()) {
            view = LayoutInflater.from(context).inflate(
                R.layout.memberlist_add_otherheader_item,
                parent, false
            )
            // The listener does not depend on the bound item, so it is attached once per inflated
            // view. It opens the custom-membership form over android.R.id.content and adds a back
            // stack entry.
            view.findViewById<View>(R.id.other_membership_item).setOnClickListener {
                Log.logEvent(LogEvent.EVENT_TAB_ADD_MEMBERSHIPS_MANUAL_CARD)
                fragmentManager.beginTransaction()
                    .replace(android.R.id.content, AddCustomMembershipFragment())
                    .addToBackStack(null)
                    .commit()
            }
            return OtherCardHeaderViewHolder(view)
        }
        // Reached only for a view type that none of the three row classes above produce.
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        val item = filteredList!![position]
        when (item) {
            is String -> {
                // The casts hold because onCreateViewHolder chose the holder class from the same
                // row class.
                viewHolder as HeaderViewHolder

                viewHolder.title.text = item
            } // main header
            is AddOther -> {
                viewHolder as OtherCardHeaderViewHolder
                viewHolder.title.setText(if (item.noResult) R.string.no_results else R.string.Add_manual_partner_title_text)
            }
            is MembershipForRegistration -> {
                viewHolder as CompanyViewHolder
                viewHolder.title.text = item.Name
                viewHolder.partnerHeader.text =
                        context.resources.getString(R.string.Partner_cell_label)
                Glide.with(context).load(item.LogoUrl).into(viewHolder.logo)

                // Both branches set the label, image and background, because a recycled holder
                // keeps the previous item's styling.
                if (DataManager.hasMembership(item.ParterGuid.toString())) {
                    viewHolder.addedLabel.visibility = View.VISIBLE
                    viewHolder.addedImage.visibility = View.VISIBLE
                    viewHolder.rootLayout.setBackgroundColor(viewHolder.itemView.resources.getColor(R.color.borderGrey))
                } else {
                    viewHolder.addedLabel.visibility = View.INVISIBLE
                    viewHolder.addedImage.visibility = View.INVISIBLE
                    viewHolder.rootLayout.setBackgroundColor(viewHolder.itemView.resources.getColor(android.R.color.white))
                }

                when {
                    item.SubscriptionType.isLoyalty() -> viewHolder.partnerHeader.visibility =
                            View.VISIBLE
                    !item.SubscriptionType.isLoyalty() -> viewHolder.partnerHeader.visibility =
                            View.GONE
                }

                viewHolder.itemView.setOnClickListener {
                    val membershipGuid = item.ParterGuid.toString()
                    // Checked again at click time, so a membership added after binding opens its
                    // card instead of the add screen.
                    if (DataManager.hasMembership(membershipGuid)) {
                        val cardId = DataManager.getCardId(membershipGuid)
                        context.startActivity(CardActivity.create(context, cardId))
                        Log.logEvent(LogEvent.EVENT_TAB_ADD_MEMBERSHIPS_WENT_INTO_ADDED_CARD)
                    } else {
                        context.startActivity(
                            AddMembershipActivity.create(
                                context,
                                item
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Zero while filteredList is null, that is, before the first filtering.
     */
    override fun getItemCount(): Int = filteredList?.size ?: 0

    private fun filterList(filterLC: String, shouldSeparatePartners: Boolean) {
        // Stored so a later fullList assignment reapplies the same text and partner flag.
        filter = filterLC
        partnerFilter = shouldSeparatePartners

        var filteredStringMap: MutableMap<Char, MutableList<MembershipForRegistration>>? = null

        var list: List<MembershipForRegistration>? = null
        // With the partner flag set, only items whose SubscriptionType is not basic go into list.
        if (shouldSeparatePartners) {
            val loyaltyCards: ArrayList<MembershipForRegistration> = ArrayList()
            val partnerCards: ArrayList<MembershipForRegistration> = ArrayList()
            fullList.forEach { item ->
                if (item.SubscriptionType.isBasic()) {
                    loyaltyCards.add(item)
                } else {
                    partnerCards.add(item)
                }
            }
            list = partnerCards
        }

        // The partner path filters even an empty string, which matches every name, while the other
        // path skips filtering when the text is empty. Matching is a case-insensitive substring
        // test, so "gym" matches "City Gym".
        val filtered = if (shouldSeparatePartners) {
            list?.filter { it.Name.contains(filterLC, ignoreCase = true) }
        } else {
            if (filterLC.isEmpty()) fullList else fullList.filter {
                it.Name.contains(
                    filterLC,
                    ignoreCase = true
                )
            }
        }

        // Groups by the uppercased first letter of Name, so every matched Name must be non-empty.
        // mutableMapOf keeps groups in the order each letter first appears, not alphabetically:
        // names Zoo, Apple, Zen become rows Zoo, Zen, Apple.
        filteredStringMap = filtered?.groupByTo(mutableMapOf<Char, MutableList<MembershipForRegistration>>()) {
            it.Name[0].toUpperCase()
        }

        val rows = ArrayList<Any?>()
        filteredStringMap?.let {
            it.keys.forEach { key ->
                it[key]?.let { list ->
                    rows.addAll(list)
                }
            }
        }
        // The trailing row is always added. noResult is true only when nothing matched, so
        // filtering by "xyz" with no matching names gives the rows [AddOther(true)].
        rows.add(AddOther(filteredStringMap != null && filteredStringMap?.isEmpty() == true && rows.isEmpty()))
        filteredList = rows
    }

    /**
     * Rebuilds the rows with the new text and flag, which are also stored for later fullList
     * assignments, then refreshes the whole list.
     */
    fun filter(value: String, showOnlyPartners: Boolean) {
        filterList(value, showOnlyPartners)
        notifyDataSetChanged()
    }
}
