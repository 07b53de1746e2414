/*
 * Lets the user enter an email address, checks it against Android's email pattern and submits it
 * through the API. On success the address is handed to the hosting AddEmailActivity. Validation
 * runs from three places: a touch on the root layout, focus leaving the field, and the submit
 * button. Each path sets the error text's visibility from the same validate() result. Submit
 * disables its button while the request is pending and turns it back on only on failure.
 */
package com.dallaren.joyn.ui.useraccount

import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Email
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.closeKeyboard
import com.dallaren.joyn.views.JoynTextView

class UserAccountProfileAddEmailFragment : FullscreenFragment(R.layout.user_account_profile_add_email_fragment) {

    override val titleRes: Int
        get() = R.string.Profile_add_email_page_title_text

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A touch on the root layout validates the field and hooks a text watcher, so later edits
        // revalidate as the user types.
        if (view !is AppCompatEditText) {
            view.setOnTouchListener { _, _ ->
                toggleError()
                this.view!!.findViewById<AppCompatEditText>(R.id.txtEmail).addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        toggleError()
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }
                })

                // Returning false leaves the touch unconsumed, so normal touch handling still
                // happens.
                false
            }
        }

        this.view!!.findViewById<MaterialButton>(R.id.btnSubmitEmail).setOnClickListener{
            closeKeyboard(it)
            // Nothing is sent unless validate() passes; a failing address only shows the error
            // text.
            if (validate())
            {
                this.view!!.findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.GONE
                submit()
            } else {
                this.view!!.findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.VISIBLE
            }
        }

        this.view!!.findViewById<AppCompatEditText>(R.id.txtEmail).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Validation starts when the field loses focus; gaining focus does nothing.
                if (!hasFocus) {
                    toggleError()

                    this@UserAccountProfileAddEmailFragment.view!!.findViewById<AppCompatEditText>(R.id.txtEmail).addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            toggleError()
                        }

                        override fun afterTextChanged(s: Editable?) {
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                        }
                    })
                }
            }
        }
    }

    internal fun toggleError() {
        // GONE when valid and VISIBLE otherwise, so each call makes the message match the field's
        // current text.
        if (validate()) {
            view!!.findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.GONE
        } else {
            view!!.findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.VISIBLE
        }
    }

    private fun validate(): Boolean {
        val email = view!!.findViewById<AppCompatEditText>(R.id.txtEmail).text.toString()
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    private fun submit() {
        val btnSubmitEmail = view!!.findViewById<MaterialButton>(R.id.btnSubmitEmail)
        // Disabled so repeated taps cannot send the address again while the request is pending.
        btnSubmitEmail.isEnabled = false
        // Read once here, so the success callback reports exactly the address that was sent even
        // if the field changes meanwhile.
        val email = view!!.findViewById<AppCompatEditText>(R.id.txtEmail).text.toString()
        // The success callback casts activity to AddEmailActivity, so this fragment must be hosted
        // by that activity.
        disposable.add(applySchedulers(getApi().addEmail(Email(email)))
                .subscribe({
                    (activity as AddEmailActivity).onEmailSent(email)
                }, {
                    // Only the error path turns the button back on, letting the user retry after
                    // the error is shown.
                    view!!.findViewById<MaterialButton>(R.id.btnSubmitEmail).isEnabled = true
                    ErrorHandler.show(it)
                }))
    }
}
