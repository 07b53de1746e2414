/*
 * Entry screen for feedback, with a thumbs-up and a thumbs-down button. Each button swaps the
 * activity's whole content for a FeedbackMainFragment set to the matching rating. The swap is
 * added to the back stack, so back returns here.
 */
package com.dallaren.joyn.ui.support

import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.view.View
import android.widget.ImageButton

import com.dallaren.joyn.R
import com.dallaren.joyn.ui.common.BaseFragment

class FeedbackHomeFragment : BaseFragment(R.layout.feedback_home_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.positiveFeedbackButton).setOnClickListener {
            showFeedbackFragment(FeedbackType.POSITIVE)
        }
        view.findViewById<ImageButton>(R.id.negativeFeedbackButton).setOnClickListener {
            showFeedbackFragment(FeedbackType.NEGATIVE)
        }
    }

    /**
     * Replaces android.R.id.content, tagged and stacked under the class name, so the form covers
     * the activity's content. fragmentManager is non-null only while the fragment is attached,
     * which holds during a click.
     */
    private fun showFeedbackFragment(feedbackType: FeedbackType) =
        fragmentManager!!.beginTransaction()
            .replace(
                android.R.id.content,
                FeedbackMainFragment.newInstance(feedbackType),
                FeedbackMainFragment::class.java.simpleName
            ).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .addToBackStack(FeedbackMainFragment::class.java.simpleName)
            .commit()

    companion object {
        fun newInstance() = FeedbackHomeFragment()
    }
}
