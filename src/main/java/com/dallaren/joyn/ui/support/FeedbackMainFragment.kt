/*
 * Shows the feedback form for a positive or negative rating and posts it. The rating comes in as a
 * fragment argument written by newInstance and is read lazily. onViewCreated first fits the icon
 * and texts to the rating, then wires the send and cancel buttons. Sending wraps the rating and
 * the optional comment in a Feedback and subscribes through applySchedulers. Success replaces the
 * screen with the received fragment and failure goes to ErrorHandler. The subscription is kept in
 * the shared disposable.
 */
package com.dallaren.joyn.ui.support

import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v4.app.FragmentTransaction
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton

import com.dallaren.joyn.R
import com.dallaren.joyn.ui.barcode.BarcodeTextWatcher
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.views.JoynTextView

class FeedbackMainFragment : BaseFragment(R.layout.fragment_feedback_main) {

    /**
     * Throws on first use if the fragment was made without the argument, since null cannot be cast
     * to FeedbackType; create it through newInstance.
     */
    private val feedbackType by lazy {
        arguments?.get(ARG_FEEDBACK_TYPE) as FeedbackType
    }

    private var shouldReverseTransition: Boolean = false

    /**
     * The up arrow acts like the back button. Every item, handled or not, reports true, so the
     * event stops here.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> activity?.onBackPressed()
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showProperConfiguration()
        setHasOptionsMenu(true)
        view.findViewById<MaterialButton>(R.id.sendFeedbackButton).setOnClickListener {
            sendFeedback(feedbackType)
        }
        view.findViewById<EditText>(R.id.optionalFeedbackEditText).addTextChangedListener(object :
            BarcodeTextWatcher() {
            // Plays the comment field's background fade in reverse over 150 ms once when the flag
            // is set, then clears the flag so later typing leaves it alone.
            override fun afterTextChanged(s: Editable?) {
                if (shouldReverseTransition) {
                    (view.findViewById<EditText>(R.id.optionalFeedbackEditText).background as TransitionDrawable).reverseTransition(
                        150
                    )
                    shouldReverseTransition = false
                }
            }
        })
        // Cancel closes the whole host activity instead of popping back one screen.
        view.findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            activity?.finish()
        }
    }

    /**
     * The request is disposed with the fragment, so no callback reaches a fragment that is gone.
     */
    private fun sendFeedback(feedbackType: FeedbackType) {
        // The rating is sent in its toString form, and the comment is whatever the field holds,
        // possibly empty.
        disposable.add(api.sendFeedback(Feedback(
            feedbackType.toString(),
            view!!.findViewById<EditText>(R.id.optionalFeedbackEditText).text.toString()
        ))
            .applySchedulers()
            .subscribe(
                {
                    fragmentManager!!.beginTransaction()
                        .replace(
                            android.R.id.content,
                            FeedbackReceivedFragment.newInstance(feedbackType),
                            FeedbackReceivedFragment::class.java.simpleName
                        ).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(FeedbackReceivedFragment::class.java.simpleName)
                        // The answer may come after the screen was left and its state saved.
                        .commitAllowingStateLoss()
                },
                {
                    ErrorHandler.show(it)
                }
            ))
    }

    private fun showProperConfiguration() {
        // NONE fails fast as a bad argument. NEGATIVE and POSITIVE each reveal their own icon and
        // set the matching description and reason strings on the two shared text views.
        when (feedbackType) {
            FeedbackType.NONE ->
                throw IllegalStateException("FeedbackType.NONE state passed to main feedback fragment.")
            FeedbackType.NEGATIVE -> {
                with(view!!.findViewById<ImageButton>(R.id.negativeFeedbackButton)) {
                    visibility = View.VISIBLE
                }
                with(view!!.findViewById<JoynTextView>(R.id.feedbackDescTextView)) {
                    this.text = getString(R.string.feedback_thumbsdown_response)
                }
                with(view!!.findViewById<JoynTextView>(R.id.optionalFeedbackTextView)) {
                    this.text = getString(R.string.feedback_thumbsdown_reason)
                }
            }
            FeedbackType.POSITIVE -> {
                with(view!!.findViewById<ImageButton>(R.id.positiveFeedbackButton)) {
                    visibility = View.VISIBLE
                }
                with(view!!.findViewById<JoynTextView>(R.id.feedbackDescTextView)) {
                    this.text = getString(R.string.feedback_thumbsup_response)
                }
                with(view!!.findViewById<JoynTextView>(R.id.optionalFeedbackTextView)) {
                    this.text = getString(R.string.feedback_thumbsup_reason)
                }
            }
        }
    }

    companion object {
        private const val ARG_FEEDBACK_TYPE = "feedbackType"
        /**
         * Stores the rating under ARG_FEEDBACK_TYPE, the key that feedbackType reads back.
         */
        fun newInstance(feedbackType: FeedbackType): FeedbackMainFragment =
            FeedbackMainFragment().withArgs(ARG_FEEDBACK_TYPE to feedbackType)
    }
}
