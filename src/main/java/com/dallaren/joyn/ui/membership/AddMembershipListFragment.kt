/*
 * Shows a searchable list of memberships to add, with a partner-only checkbox filter and a grid of
 * popular cards that is hidden while a search or the filter is active. The full list and any load
 * failure come from a list model shared across the hosting activity, and the popular members come
 * from a view model scoped to this fragment. Edits to the search box and changes to the checkbox
 * both refilter the adapter with the trimmed, lowercased query and the checkbox state. Both also
 * update filterIsApplied and searchIsEmpty, which togglePopularList relies on to decide whether
 * the grid returns. onStart asks the model to reload, and onResume clears the checkbox.
 */
package com.dallaren.joyn.ui.membership

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.support.design.button.MaterialButton
import android.support.v4.widget.NestedScrollView
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.log.LogEventKey
import com.dallaren.joyn.ui.adapters.LogoAdapter
import com.dallaren.joyn.ui.adapters.MembershipForRegistrationAdapter
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.viewmodel.AddMembershipListModel
import com.dallaren.joyn.viewmodel.AddMembershipViewModel
import com.dallaren.joyn.views.JoynTextView
import com.tooltip.Tooltip

class AddMembershipListFragment : FullscreenFragment(R.layout.add_membership_manually) {
    override val titleRes = R.string.Add_partner_manually_page_title_text

    /**
     * These two flags together decide when the popular grid may come back: only when the query is
     * blank and the checkbox is unchecked. Each listener reads the flag that the other listener
     * sets.
     */
    var filterIsApplied = false
    var searchIsEmpty = true
    var adapter: MembershipForRegistrationAdapter? = null
    /**
     * Scoped to the hosting activity, so other fragments of that activity share this instance. It
     * is resolved lazily on first use, and activity!! throws if the fragment is not attached at
     * that point.
     */
    private val model: AddMembershipListModel by lazy {
        ViewModelProviders.of(activity!!).get(AddMembershipListModel::class.java)
    }

    private var slideUp: Animation? = null
    private var slideDown: Animation? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading indicator stays raised above its siblings until memberships arrive or
        // loading fails.
        requireView().findViewById<View>(R.id.loading_membership_list).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.loading_membership_list).bringToFront()
        val scrollView: NestedScrollView = requireView().findViewById(R.id.scrollViewAddMembership)

        // Installs keyboard-hiding touch listeners on the scroll view and on every descendant that
        // is not an EditText.
        setupUI(scrollView)
        if (savedInstanceState != null){
            // This runs before the checked-change listener is attached further down, so this reset
            // neither logs nor refilters.
            requireView().findViewById<CheckBox>(R.id.partnerFilterCheckBox) .isChecked = false
        }

        // Scoped to this fragment, unlike model, which is shared with the activity.
        val viewModel = ViewModelProviders.of(this)[AddMembershipViewModel::class.java]

        viewModel.popularMembers.observe(this, Observer {
            // The grid is revealed only when there are more than five popular members, and then
            // only the first six are shown. With five or fewer, the layout's own visibility is
            // left unchanged.
            if(it != null && it.size > 5){
                requireView().findViewById<RecyclerView>(R.id.gridPopularCards).visibility = View.VISIBLE
                requireView().findViewById<JoynTextView>(R.id.popularCardLabel).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.gridPopularCards).adapter =
                        LogoAdapter(R.layout.popular_member_item, it.take(6), { selectedPartner ->
                            startActivity(AddMembershipActivity.create(context!!, selectedPartner))
                        })
            }
        })

        slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up)
        slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down)

        // Strips anchor tags from the label, so "Show <a>partners</a>" becomes "Show partners".
        val label = requireView().findViewById<CheckBox>(R.id.partnerFilterCheckBox).text.toString().replace("<a>", "").replace("</a>", "")
        requireView().findViewById<CheckBox>(R.id.partnerFilterCheckBox).text = label

        requireView().findViewById<RecyclerView>(R.id.companyList).setHasFixedSize(true)
        requireView().findViewById<AppCompatEditText>(R.id.txtSearch).setOnClickListener {
            Log.logEvent(LogEvent.EVENT_TAB_ADD_MEMBERSHIPS_SEARCH)
        }
        requireView().findViewById<AppCompatEditText>(R.id.txtSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Refilters on every edit. For example, "  Gym " is passed as "gym" together with
                // the current checkbox state.
                adapter?.filter(s.toString().toLowerCase().trim(), requireView().findViewById<CheckBox>(R.id.partnerFilterCheckBox).isChecked)
                if(!s.isBlank()){
                    searchIsEmpty = false
                    togglePopularList(false)
                } else {
                    searchIsEmpty = true
                    // A blank query restores the grid only when the partner filter is off.
                    if(!filterIsApplied)
                    togglePopularList(true)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        // set on checked changed listener for the partner filter checkbox
        requireView().findViewById<CheckBox>(R.id.partnerFilterCheckBox).setOnCheckedChangeListener { _, isChecked ->
            Log.builder.add(LogEventKey.EVENT_KEY_FILTERED, isChecked)
                    .logEvent(LogEvent.EVENT_TAB_ADD_MEMBERSHIPS_SHOW_PARTNERS)
            // Checking the box hides the grid and refilters with the current query. Unchecking it
            // restores the grid only if the query is blank.
            if (isChecked) {
                filterIsApplied = true
                togglePopularList(false)
                adapter?.filter(requireView().findViewById<AppCompatEditText>(R.id.txtSearch).text.toString().toLowerCase().trim(), true)
            } else {
                if(searchIsEmpty) {
                    togglePopularList(true)
                }
                filterIsApplied = false
                adapter?.filter(requireView().findViewById<AppCompatEditText>(R.id.txtSearch).text.toString().toLowerCase().trim(), false)
            }
        }

        requireView().findViewById<ImageButton>(R.id.tooltipButton).setOnClickListener{
               // The tooltip is anchored to the checkbox, not to the button that opens it.
               Tooltip.Builder(requireView().findViewById<CheckBox>(R.id.partnerFilterCheckBox))
                        .setText(resources.getString(R.string.Partner_word_explanation))
                        .setCancelable(true)
                        .setCornerRadius(15f)
                        .setTextSize(17f)
                        .setTextColor(resources.getColor(R.color.black))
                        .setBackgroundColor(resources.getColor(R.color.lightGrey))
                        .show()

        }

        // The adapter is built once per fragment instance and reused when the view is recreated.
        // It starts from the model's current list, or an empty list, and later lists reach it
        // through fullList.
        if (adapter == null) {
            adapter = MembershipForRegistrationAdapter(activity!!.supportFragmentManager, (model.availableMemberships.value
                    ?: emptyList()))

            // Stable ids let the RecyclerView keep item identity while the filter adds and removes
            // rows.
            adapter?.setHasStableIds(true)
        }

        requireView().findViewById<RecyclerView>(R.id.companyList).adapter = adapter

        model.availableMemberships.observe(this, Observer<List<MembershipForRegistration>> { memberships ->
            if (memberships != null) {
                // A null list is ignored, so the loading indicator stays visible until a real list
                // arrives.
                adapter?.fullList = memberships
                requireView().findViewById<View>(R.id.loading_membership_list).visibility = View.GONE
            }
        })

        // On failure the loader is replaced by the offline panel, whose button closes the whole
        // activity.
        model.failedToLoadMemberships.observe(this, Observer { _ ->
            requireView().findViewById<View>(R.id.loading_membership_list).visibility = View.GONE
            requireView().findViewById<View>(R.id.noInternetHolderLayout).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.goBackButton).setOnClickListener { _ ->
                activity?.finish()
            }
        })
    }

    /**
     * The slide animation plays only when the grid actually changes state: GONE to shown plays
     * slideDown, and VISIBLE to hidden plays slideUp. Repeated calls in the same direction just
     * set visibility again without animating. The search layout is brought to the front so the
     * sliding views pass beneath it.
     */
    private fun togglePopularList(show: Boolean) {
        if (show) {
            if (requireView().findViewById<RecyclerView>(R.id.gridPopularCards).visibility == View.GONE) {
                requireView().findViewById<RelativeLayout>(R.id.txtSearchLayout).bringToFront()
                requireView().findViewById<JoynTextView>(R.id.popularCardLabel).startAnimation(slideDown)
                requireView().findViewById<RecyclerView>(R.id.gridPopularCards).startAnimation(slideDown)
                requireView().findViewById<ConstraintLayout>(R.id.filterContainerView).startAnimation(slideDown)
                requireView().findViewById<RecyclerView>(R.id.companyList).startAnimation(slideDown)
            }
            requireView().findViewById<RecyclerView>(R.id.gridPopularCards).visibility = View.VISIBLE
            requireView().findViewById<JoynTextView>(R.id.popularCardLabel).visibility = View.VISIBLE

        } else {
            if (requireView().findViewById<RecyclerView>(R.id.gridPopularCards).visibility == View.VISIBLE) {
                requireView().findViewById<RelativeLayout>(R.id.txtSearchLayout).bringToFront()
                requireView().findViewById<JoynTextView>(R.id.popularCardLabel).startAnimation(slideUp)
                requireView().findViewById<RecyclerView>(R.id.gridPopularCards).startAnimation(slideUp)
                requireView().findViewById<ConstraintLayout>(R.id.filterContainerView).startAnimation(slideUp)
                requireView().findViewById<RecyclerView>(R.id.companyList).startAnimation(slideUp)
            }
            requireView().findViewById<RecyclerView>(R.id.gridPopularCards).visibility = View.GONE
            requireView().findViewById<JoynTextView>(R.id.popularCardLabel).visibility = View.GONE
        }
    }

    /**
     * Walks the view tree recursively, depth-first, starting from the given view.
     */
    fun setupUI(view: View) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    hideKeyboard(activity!!)
                    // Returning false leaves the touch unconsumed, so scrolling and clicks still
                    // work after the keyboard is hidden.
                    return false
                }
            })
        }
        //If a layout container, iterate over children and seed recursion.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupUI(innerView)
            }
        }
    }

    /**
     * The input service comes from the fragment's context, while the focused view comes from the
     * activity. If nothing has focus, the call does nothing.
     */
    private fun hideKeyboard(activity: Activity) {
        // Hide the keyboard
        val inputManager: InputMethodManager =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // check if a view has focus:
        if (activity.currentFocus != null) {
            val currentFocusedView: View = activity.currentFocus!!
            inputManager.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reloads on every start, including when returning to this screen from another activity.
        model.reloadPartnerList()
    }

    override fun onResume() {
        super.onResume()
        // If the box was checked, this fires the listener set in onViewCreated. That logs an
        // event, clears filterIsApplied, refilters, and restores the grid when the query is blank.
        requireView().findViewById<CheckBox>(R.id.partnerFilterCheckBox).isChecked = false
    }
}
