/*
 * Runs the sign-up form where the user confirms or types a first name and surname and accepts the
 * terms before being registered. When the fragment is first created, the form is prefilled from
 * the model's user lookup result. The view flipper shows either the combined looked-up name (child
 * 0) or the manual entry layout (child 1). Confirm checks the form, shows a loading overlay and
 * sends both names through model.updateUser; on success control passes to
 * SignupActivity.onUserRegistered. Cancel clears the cached user and requests a new public key
 * before going back.
 */
package com.dallaren.joyn.ui.signin

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ViewAnimator

import com.dallaren.joyn.R
import com.dallaren.joyn.auth.removeCachedUser
import com.dallaren.joyn.data.model.UserLookupData
import com.dallaren.joyn.ui.TaCWebActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.JoynTextView

class RegisterFragment : BaseSignInFragment(R.layout.signin_register_fragment) {

    companion object {
        const val TAG = "RegisterFragment"
    }

    override val screenName = "Sign up"

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subscribing only when savedInstanceState is null means a recreated fragment does not run
        // updateForm again over the text its views restored.
        if (savedInstanceState == null) {
            model.userLookup.apply {
                // Prefill the form only once from the first lookup result
                observe(this@RegisterFragment, Observer { data ->
                    this.removeObservers(this@RegisterFragment)
                    // The observer is already removed at this point, so a null first value leaves
                    // the form empty for good, because updateForm returns early on null.
                    updateForm(data)
                })
            }
        }
        model.socialSecurity.let {
            // The group is hidden for both null and "", but the number's text is set either way.
            requireView().findViewById<LinearLayout>(R.id.social_security_group).visibility =
                    if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
            requireView().findViewById<JoynTextView>(R.id.social_security_number).text = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Returning true consumes the back key after handing it to the activity; SignupActivity
        // finishes instead of popping when only one back stack entry is left.
        view.setOnKeyListener { _, keyCode, _ ->
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    activity?.onBackPressed()
                    true
                }
                else -> false
            }
        }
        // The error text stays hidden until validation or the update request fails.
        requireView().findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener {
            requireView().findViewById<JoynTextView>(R.id.txtErrorMessage).visibility =
                    View.GONE

            if (validate()) {
                requireView().findViewById<View>(R.id.loading_register_user).visibility = View.VISIBLE
                // bringToFront raises the overlay above its siblings so it covers the form while
                // the request runs.
                requireView().findViewById<View>(R.id.loading_register_user).bringToFront()
                submit()
            } else {
                requireView().findViewById<JoynTextView>(R.id.txtErrorMessage).visibility =
                        View.VISIBLE
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            // Requires an attached activity; the cached user is removed before the model makes a
            // new key and the screen goes back.
            removeCachedUser(activity!!)
            model.generatePublicKey()
            activity?.onBackPressed()
        }

        requireView().findViewById<AppCompatEditText>(R.id.txtFirstname)
                .addTextChangedListener(validator)
        requireView().findViewById<AppCompatEditText>(R.id.txtSurname).addTextChangedListener(validator)

        requireView().findViewById<Button>(R.id.changeInfo).setOnClickListener  {
            requireView().findViewById<ViewAnimator>(R.id.viewFlipper).showNext()
        }

        requireView().findViewById<JoynTextView>(R.id.txtAcceptTerms).let {
            it.text = Html.fromHtml(getString(R.string.Register_auto_accept_terms1_text)
                    .replace("<joyn-link>","<a href=\"joyn://toc\">",false)
                    .replace("</joyn-link>","</a>",false))
        }
        requireView().findViewById<JoynTextView>(R.id.txtAcceptTerms).let {
            // The listener is on the whole text view, so any tap on it opens the terms screen, not
            // only a tap on the link.
            it.setOnClickListener  {
                startActivity(TaCWebActivity.createButtonless(context!!))
            }
        }
    }


    /**
     * One watcher instance is shared by both name fields; only afterTextChanged does any work.
     */
    private val validator = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            validate()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * isActivated marks each field that received a non-blank value. Example: FirstName "Ann" with
     * LastName null selects the manual texts and child 1, while "Ann" and "Lee" select child 0
     * showing "Ann Lee".
     */
    private fun updateForm(lookUp: UserLookupData?) {
        if (lookUp == null) {
            return
        }
        requireView().findViewById<AppCompatEditText>(R.id.txtFirstname).apply {
            setText(lookUp.FirstName)
            isActivated = !lookUp.FirstName.isNullOrBlank()
        }
        requireView().findViewById<AppCompatEditText>(R.id.txtSurname).apply {
            setText(lookUp.LastName)
            isActivated = !lookUp.LastName.isNullOrBlank()
        }

        if (lookUp.FirstName.isNullOrBlank() || lookUp.LastName.isNullOrBlank()) {
            requireView().findViewById<JoynTextView>(R.id.txtInformation).text = resources.getString(R.string.Register_manual_description1_text)
            requireView().findViewById<JoynTextView>(R.id.txtHeading).text = resources.getString(R.string.Register_manual_title_text)
            requireView().findViewById<ViewAnimator>(R.id.viewFlipper).displayedChild = 1
        } else {
           requireView().findViewById<ViewAnimator>(R.id.viewFlipper).displayedChild = 0
            requireView().findViewById<JoynTextView>(R.id.txtName).text = lookUp.FirstName + " " + lookUp.LastName

        }
    }

    /**
     * True only when the terms box is ticked and both fields are non-empty; for example, "Ann"
     * with an empty surname fails.
     */
    private fun validate() = requireView().findViewById<CheckBox>(R.id.btnCheckTermsConditions).isChecked
            && requireView().findViewById<AppCompatEditText>(R.id.txtFirstname).length() != 0
            && requireView().findViewById<AppCompatEditText>(R.id.txtSurname).length() != 0

    private fun submit() {
        // doFinally hides the overlay after both success and error, and adding the subscription to
        // disposable ties it to the base fragment's cleanup.
        disposable.add(model
                .updateUser(requireView().findViewById<AppCompatEditText>(R.id.txtFirstname).text.toString(),
                        requireView().findViewById<AppCompatEditText>(R.id.txtSurname).text.toString())
                .applySchedulers()
                .doFinally { requireView().findViewById<View>(R.id.loading_register_user).visibility = View.GONE }
                .subscribe(
                        {
                            (activity as SignupActivity).onUserRegistered()
                        },
                        {
                            // On failure the inline error text is shown and ErrorHandler reports
                            // the cause.
                            requireView().findViewById<JoynTextView>(R.id.txtErrorMessage).visibility =
                                    View.VISIBLE
                            ErrorHandler.show(it)
                        }
                )
        )
    }
}
