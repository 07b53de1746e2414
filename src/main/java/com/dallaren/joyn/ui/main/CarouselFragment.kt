/*
 * Shows the user's cards in a carousel list and, when there are none, swaps in an add-membership
 * panel with a grid of popular memberships. refreshData chooses between replaying the cached
 * cards, reading updated cards synchronously from DataManager, or waiting for DataManager's
 * callback, and every path ends in displayCards. The popular memberships are fetched from the api
 * only once and then kept in popularMemberships, so later empty states reuse them. Panel
 * visibility, the activity's FAB and the small-screen trimming are all switched together by the
 * hide/show helpers.
 */
package com.dallaren.joyn.ui.main

import android.graphics.Point
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.adapters.CarouselRecyclerAdapter
import com.dallaren.joyn.ui.adapters.LogoAdapter
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.ui.membership.AddMembershipActivity
import com.dallaren.joyn.ui.membership.AddMembershipListActivity
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.utils.RatingDialogHelper
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.JoynTextView
import kotlin.math.pow
import kotlin.math.sqrt

class CarouselFragment : BaseFragment(R.layout.carousel_fragment) {

    override val screenName: String = "tab:Card carousel"
    /**
     * Last card list taken from DataManager; it stays null until the first load, and refreshData
     * replays it when nothing new has arrived.
     */
    private var cards: List<CardModel>? = null
    /**
     * Set only by the callback path, and only for a non-empty list, so an empty result makes the
     * next refreshData ask DataManager again.
     */
    private var hasRenderedCards = false
    private var popularMemberships: List<MembershipForRegistration>? = null
    /**
     * Both hideAddMembershipViews and showAddMembershipViews set this to true, and only an empty
     * card list clears it; the api success handler fills the grid only while it is false.
     */
    private var shouldHideMembershipViews = false
    /**
     * Both sizes stay -1 until setRealDeviceSizeInPixels runs.
     */
    private var mHeightPixels = -1
    private var mWidthPixels = -1

    /**
     * When the fragment has no context, the intent is null and is still passed to startActivity.
     */
    private val onCardClicked = { it: CardModel ->
        val intent = context?.let { context -> CardActivity.create(context, it.cardId) }
        startActivity(intent)
    }

    /**
     * Created on first access and needs an attached activity because of activity!!; onViewCreated
     * is the first place that touches it.
     */
    private val adapter by lazy {
        CarouselRecyclerAdapter(activity!!, onCardClicked)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            if (requireView().findViewById<ContentLoadingProgressBar>(R.id.progress) != null) {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
                        View.VISIBLE
            }
            requireView().findViewById<RecyclerView>(R.id.carouselView).adapter = adapter
            // Passing false bypasses the guard at the top of refreshData, so the first load always
            // runs.
            refreshData(false)

    }

    override fun onResume() {
        super.onResume()


        // The safe cast means a host other than MainActivity gets neither the logo nor the
        // feedback dialog.
        val mainActivity = activity as? MainActivity
        mainActivity?.showLogoInNavigationBar()
        if (RatingDialogHelper.shouldShowDialog()) {
            mainActivity?.showFeedbackDialog()
        }
    }


    private fun displayCards(cards: List<CardModel>) {
        // Cards that arrive after the view is gone have nowhere to show.
        if (view == null) return
        if(requireView().findViewById<ContentLoadingProgressBar>(R.id.progress) != null) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
                    View.INVISIBLE
        }

        // Non-empty list: the panel is hidden only while the fragment is visible, but the adapter
        // always receives the cards.
        if (cards.isNotEmpty()) {
            if (isVisible) {
                hideAddMembershipViews()
            }

            adapter?.items = cards

        } else {
            // Cleared so that the api success handler below is allowed to fill the grid.
            shouldHideMembershipViews = false
            adapter?.items = cards

            if (cards.isNotEmpty() && cards == adapter?.items) {
                return
            }

            if (cards.isEmpty()) {
                (activity as MainActivity).hideFab()
                if (requireView().findViewById<ContentLoadingProgressBar>(R.id.progress) != null) {
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
                            View.VISIBLE
                }

                // A cached list is shown at once; otherwise a single request is made and its
                // subscription is added to disposable.
                popularMemberships?.let {
                    handlePopularMemberships(it)
                } ?: run {
                    disposable.add(api.getPopularMemberships()
                            .toFlowable()
                            .applySchedulers()
                            .subscribe(
                                    {
                                        // Cached even when the grid is not filled, so the next
                                        // empty state needs no request.
                                        popularMemberships = it
                                        if (requireView().findViewById<MaterialButton>(R.id.goBackButton) != null) {
                                            requireView().findViewById<MaterialButton>(R.id.goBackButton).visibility = View.INVISIBLE
                                            requireView().findViewById<View>(R.id.noInternetHolderLayout).visibility = View.INVISIBLE
                                            if (!shouldHideMembershipViews) {
                                                handlePopularMemberships(it)
                                            }
                                        }
                                    },
                                    {
                                        if (requireView().findViewById<ContentLoadingProgressBar>(R.id.progress) != null) {
                                            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
                                                    View.INVISIBLE
                                            requireView().findViewById<MaterialButton>(R.id.goBackButton).visibility =
                                                    View.INVISIBLE
                                            requireView().findViewById<View>(R.id.noInternetHolderLayout).visibility =
                                                    View.VISIBLE
                                        }
                                        (activity as MainActivity).showFab()
                                    }

                            ))
                }
            }
        }
    }

    /**
     * Shows the panel, trims it for small screens, then fills the grid with at most the first six
     * memberships; with 10 memberships only 6 logos appear. Each logo opens AddMembershipActivity
     * for its membership, and the button opens the full list.
     */
    private fun handlePopularMemberships(memberships: List<MembershipForRegistration>) {
            showAddMembershipViews()
            // Runs after showAddMembershipViews so that its GONE and INVISIBLE settings override
            // the VISIBLE ones set there.
            handleSmallScreens()
        if(requireView().findViewById<ContentLoadingProgressBar>(R.id.progress) != null) {
            requireView().findViewById<ContentLoadingProgressBar>(R.id.progress).visibility =
                    View.INVISIBLE
            requireView().findViewById<RecyclerView>(R.id.gridPopularCards).adapter =
                    LogoAdapter(R.layout.popular_member_item, memberships.take(6)) { membership ->
                        val intent = context?.let { context ->
                            AddMembershipActivity.create(context, membership)
                        }
                        startActivity(intent)

                    }
            requireView().findViewById<MaterialButton>(R.id.addMembershipsButton).setOnClickListener {
                startActivity(AddMembershipListActivity.create(activity as MainActivity))
            }
            requireView().findViewById<MaterialButton>(R.id.goBackButton).visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.noInternetHolderLayout).visibility = View.INVISIBLE
        }
    }

    /**
     * Hides the description and the not-interested text when the screen diagonal is at most 4
     * inches. For example, 480x800 at 240 dpi gives 2.0 by 3.33 inches, a diagonal of about 3.89,
     * so both are hidden. At 720x1280 and 320 dpi the sizes are 2.25 by 4.0 inches, a diagonal of
     * about 4.59, so both stay.
     */
    private fun handleSmallScreens() {
        setRealDeviceSizeInPixels()
        val displayMetrics = DisplayMetrics()
        (activity as MainActivity).windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Pixels divided by dots per inch on the same axis give that axis's length in inches.
        val xInches = mWidthPixels / displayMetrics.xdpi.toDouble()
        val yInches = mHeightPixels / displayMetrics.ydpi.toDouble()
        if (sqrt(xInches.pow(2) + yInches.pow(2)) <= 4) {
            requireView().findViewById<JoynTextView>(R.id.addMembershipDescTextView).visibility = View.GONE
            requireView().findViewById<JoynTextView>(R.id.notInterestedTextView).visibility = View.INVISIBLE
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the panel keeps its layout space; the FAB comes back
     * while cards are shown.
     */
    private fun hideAddMembershipViews() {
        shouldHideMembershipViews = true

            // The first text view stands in for the whole panel; if it is absent, none of the six
            // views is touched.
            if (requireView().findViewById<JoynTextView>(R.id.happyToJoinUsTextView) != null) {
                requireView().findViewById<JoynTextView>(R.id.happyToJoinUsTextView).visibility = View.INVISIBLE
                requireView().findViewById<JoynTextView>(R.id.addMembershipDescTextView).visibility = View.INVISIBLE
                requireView().findViewById<JoynTextView>(R.id.popularCardLabel).visibility = View.INVISIBLE
                requireView().findViewById<RecyclerView>(R.id.gridPopularCards).visibility = View.INVISIBLE
                requireView().findViewById<JoynTextView>(R.id.notInterestedTextView).visibility = View.INVISIBLE
                requireView().findViewById<MaterialButton>(R.id.addMembershipsButton).visibility = View.INVISIBLE
            }
            (activity as MainActivity).showFab()
    }

    /**
     * Mirrors hideAddMembershipViews but makes the panel visible and hides the FAB.
     */
    private fun showAddMembershipViews() {
        shouldHideMembershipViews = true

            if (requireView().findViewById<JoynTextView>(R.id.happyToJoinUsTextView) != null) {
                requireView().findViewById<JoynTextView>(R.id.happyToJoinUsTextView).visibility = View.VISIBLE
                requireView().findViewById<JoynTextView>(R.id.addMembershipDescTextView).visibility = View.VISIBLE
                requireView().findViewById<JoynTextView>(R.id.popularCardLabel).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.gridPopularCards).visibility = View.VISIBLE
                requireView().findViewById<JoynTextView>(R.id.notInterestedTextView).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.addMembershipsButton).visibility = View.VISIBLE
            }
            (activity as MainActivity).hideFab()
    }

    private fun setRealDeviceSizeInPixels() {
        // Without an activity the fields keep their previous values.
        val display = activity?.windowManager?.defaultDisplay ?: return

        val displayMetrics = DisplayMetrics()
        // These metrics can leave out the window decorations, so they serve only as a fallback.
        display.getMetrics(displayMetrics)

        mWidthPixels = displayMetrics.widthPixels
        mHeightPixels = displayMetrics.heightPixels

        // includes window decorations (statusbar bar/menu bar)
        try {
            val realSize = Point()
            // Looked up by reflection; any exception keeps the getMetrics sizes from above.
            Display::class.java.getMethod("getRealSize", Point::class.java).invoke(display, realSize)
            mWidthPixels = realSize.x
            mHeightPixels = realSize.y
        } catch (ignored: Exception) {
        }
    }

    /**
     * There are three paths. With cards already rendered and no updates, the cached list is shown
     * again, or an empty list when it is null. With updates, cards are read synchronously and
     * cached, but hasRenderedCards is left untouched. Otherwise DataManager's callback delivers
     * the list.
     */
    fun refreshData(isFromActivity: Boolean) {
        // A refresh coming from the activity is skipped when the layout has no progress bar, or
        // no view while another tab shows.
        if(isFromActivity && view?.findViewById<ContentLoadingProgressBar>(R.id.progress) == null)
            return

        val hasNewUpdates = DataManager.hasNewUpdates()
        // Snapshot taken before the request, so the callback compares against the list as it was
        // when the refresh started.
        val copyCards = cards

        if (hasRenderedCards && !hasNewUpdates) {
            if(copyCards == null) {
                displayCards(listOf())
            }
            else {
                displayCards(copyCards)
            }
        }
        else {
            if (hasNewUpdates) {
                val data = DataManager.getCardsImmediate()
                cards = data
                displayCards(data)
            } else {
                DataManager.getCards(object : DataCallback<List<CardModel>> {
                    override fun onSuccess(data: List<CardModel>) {
                        // An equal list redraws nothing unless it is empty, in which case the
                        // empty state is rebuilt.
                        if (copyCards != null && copyCards == data) {
                            if(data.isEmpty()) {
                                displayCards(data)
                            }
                            return
                        }

                        // Displayed before being cached; hasRenderedCards becomes true only for a
                        // non-empty list.
                        displayCards(data)
                        cards = data

                        if (data.isNotEmpty()) {
                            hasRenderedCards = true
                        }
                    }
                })
            }
        }
    }

    companion object {
        const val TAG = "CarouselFragment"

    }
}
