/*
 * Dialog asking for a positive or negative reaction, or none. The host context must implement
 * DialogEventListener; onAttach captures it and every choice is reported to it. Picking a face
 * also starts FeedbackActivity with the rating under the "feedback" extra. "Not now", dismissal
 * and cancellation each report onDismiss.
 */
package com.dallaren.joyn.ui.support

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.dallaren.joyn.R
import com.dallaren.joyn.utils.withExtras

class FeedbackPopUpFragment : DialogFragment() {

    private lateinit var dialogRootView: View
    private lateinit var eventListener: DialogEventListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Rethrows with a message naming the context, so a host without the interface fails at
            // attach time instead of on the first click.
            eventListener = context as DialogEventListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement DialogEventListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogRootView =
            LayoutInflater.from(activity)
                .inflate(R.layout.fragment_feedback_pop_up, null, false)
        dialogBuilder.setView(dialogRootView)
        val excitedReaction: ImageView = dialogRootView.findViewById(R.id.excitedImageView)
        val sadReaction: ImageView = dialogRootView.findViewById(R.id.sadImageView)
        val notNow = dialogRootView.findViewById<TextView>(R.id.notNowTextView)
        // The host hears of the choice before FeedbackActivity starts; this handler does not close
        // the dialog itself.
        excitedReaction.setOnClickListener {
            eventListener.onPositiveFeedbackSelected()
            startActivity(
                Intent(
                    context,
                    FeedbackActivity::class.java
                ).withExtras("feedback" to FeedbackType.POSITIVE)
            )
        }
        sadReaction.setOnClickListener {
            eventListener.onNegativeFeedbackSelected()
            startActivity(
                Intent(
                    context,
                    FeedbackActivity::class.java
                ).withExtras("feedback" to FeedbackType.NEGATIVE)
            )
        }
        notNow.setOnClickListener {
            eventListener.onDismiss()
            // Inside this lambda, dialog is the fragment's own dialog property, because the local
            // val declared below is not in scope yet.
            dialog.dismiss()
        }
        val dialog = dialogBuilder.create()
        // Reports onDismiss whenever the dialog closes, whatever closed it.
        dialog.setOnDismissListener {
            eventListener.onDismiss()
        }
        // Routes cancels, such as the back key, to onCancel below, which also reports onDismiss.
        dialog.setOnCancelListener(this)
        return dialog
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        eventListener.onDismiss()
    }
}
