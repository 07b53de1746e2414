/*
 * Shows the screen that confirms feedback was received, with a layout chosen by the FeedbackType
 * passed in the fragment arguments. newInstance stores the type under ARG_FEEDBACK_TYPE, and the
 * lazy feedbackType reads it back on first use in onViewCreated. showProperConfiguration then sets
 * the texts, button placement and click handlers. For positive feedback, the primary button opens
 * the store page with REQ_CODE_STORE, and onActivityResult finishes the host activity when that
 * request returns.
 */
package com.dallaren.joyn.ui.support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.view.View
import android.widget.Toast
import com.dallaren.joyn.R
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.views.JoynTextView

class FeedbackReceivedFragment : BaseFragment(R.layout.fragment_feedback_received) {

    /**
     * Read lazily so the arguments are in place before first access; if the argument is missing,
     * the cast of null to a non-null type throws instead of yielding null.
     */
    private val feedbackType: FeedbackType by lazy {
        arguments?.get(ARG_FEEDBACK_TYPE) as FeedbackType
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showProperConfiguration()
    }

    // Returning from the store page closes the feedback screen
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result code is not checked, so leaving the store page by any route also finishes the
        // screen.
        if (requestCode == REQ_CODE_STORE) activity?.finish()
    }

    private fun showProperConfiguration() {
        when (feedbackType) {
            // NONE has no layout here, so passing it makes view setup in onViewCreated crash.
            FeedbackType.NONE -> throw IllegalStateException("Received feedback can not be None")

            FeedbackType.NEGATIVE -> {
                view!!.findViewById<JoynTextView>(R.id.helpfulFeedbackTextView).text = getString(R.string.feedback_confirmation_description)
                view!!.findViewById<MaterialButton>(R.id.feedbackReceivedPrimaryButton).text = getString(R.string.feedback_back_button)

                (view!!.findViewById<MaterialButton>(R.id.feedbackReceivedPrimaryButton).layoutParams as ConstraintLayout.LayoutParams).apply {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                    endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomMargin = 20
                }

                // Editing the existing layoutParams object does not re-measure the view, so
                // requestLayout is needed for the new constraints to apply.
                view!!.findViewById<MaterialButton>(R.id.feedbackReceivedPrimaryButton).requestLayout()

                view!!.findViewById<MaterialButton>(R.id.cancelButton).visibility = View.GONE

                view!!.findViewById<MaterialButton>(R.id.feedbackReceivedPrimaryButton).setOnClickListener {
                    activity?.finish()
                }
            }

            FeedbackType.POSITIVE -> {
                view!!.findViewById<JoynTextView>(R.id.helpfulFeedbackTextView).text = getString(R.string.feedback_rate_store_question)
                view!!.findViewById<MaterialButton>(R.id.feedbackReceivedPrimaryButton).text = getString(R.string.feedback_rate_store_button)

                view!!.findViewById<MaterialButton>(R.id.feedbackReceivedPrimaryButton).setOnClickListener {
                    // The market scheme needs an installed store app to handle it; if none
                    // resolves, startActivityForResult throws ActivityNotFoundException and a long
                    // toast is shown instead.
                    val uri = Uri.parse("market://details?id=${activity!!.packageName}")
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)

                    try {
                        startActivityForResult(goToMarket, REQ_CODE_STORE)
                    } catch (anf: ActivityNotFoundException) {
                        Toast.makeText(context, resources.getString(R.string.cannot_find_store), Toast.LENGTH_LONG).show()
                    }
                }

                view!!.findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener { activity?.finish() }
            }
        }
    }

    companion object {
        private const val ARG_FEEDBACK_TYPE = "feedbackType"
        private const val REQ_CODE_STORE = 1

        /**
         * The type is stored under ARG_FEEDBACK_TYPE, the same key that feedbackType reads back.
         */
        fun newInstance(feedbackType: FeedbackType) = FeedbackReceivedFragment().withArgs(
                ARG_FEEDBACK_TYPE to feedbackType
        )
    }
}
