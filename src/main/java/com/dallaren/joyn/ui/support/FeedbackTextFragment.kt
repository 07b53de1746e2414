/*
 * When the send button is tapped, this builds an email intent with a fixed recipient, a fixed
 * subject and the text the user typed. It then opens the system chooser so the user can pick a
 * mail app.
 */
package com.dallaren.joyn.ui.support

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.dallaren.joyn.R
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.withExtras
import com.dallaren.joyn.views.buttons.SpinnerButton

class FeedbackTextFragment : BaseFragment(R.layout.feedback_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SpinnerButton>(R.id.btnSendFeedback).setOnClickListener {
            // The feedback body is read when the button is clicked, so the latest text is sent. An
            // empty box still sends an email with an empty body.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).withExtras(
                Intent.EXTRA_EMAIL to arrayOf("support@app.example"),
                Intent.EXTRA_SUBJECT to "ANDROID APP FEEDBACK",
                Intent.EXTRA_TEXT to requireView().findViewById<EditText>(R.id.txtFeedbackBody).text.toString()).apply {
                // Setting the type to message/rfc822 limits the chooser to apps that handle email,
                // not every app that accepts ACTION_SEND.
                type = "message/rfc822"
            }, resources.getString(R.string.Send_email_via)))
        }
    }


}
