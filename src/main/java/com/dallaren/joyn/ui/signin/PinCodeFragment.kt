/*
 * Collects a four-character PIN in four single-character boxes and sends it to model.verifyUser. A
 * text watcher on each box keeps one character, moves focus forward when a character is entered
 * and back when the box empties, and rechecks the boxes so the confirm button is enabled only when
 * all four are filled. Delete-key handlers on boxes two to four also clear the previous box when
 * the current one is already empty. On confirm, the characters are joined, a loading overlay shows
 * while the call runs, and a successful result goes to the hosting SignupActivity.
 */
package com.dallaren.joyn.ui.signin

import android.content.Context
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.dallaren.joyn.R
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.views.JoynTextView

class PinCodeFragment : BaseSignInFragment(R.layout.signin_pincode_fragment) {
    override val screenName: String = "Sign up - Pin code"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The error message stays hidden until a confirm attempt fails validation.
        requireView().findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.GONE

        // Without the phone-number argument, the description keeps its placeholder text. The match
        // ignores case, so "%PHONENUMBER%" is replaced too.
        arguments?.getString(ARG_USER_PHONE_NUMBER)?.let {
            requireView().findViewById<JoynTextView>(R.id.txtDescription).apply {
                text = requireView().findViewById<JoynTextView>(R.id.txtDescription).text.toString().replace(
                    "%phoneNumber%",
                    it,
                    true
                )
            }
        }

        // Bind buttons
        requireView().findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener {
            // validateCode returns false when any box is empty, which shows the error; it also
            // resets the confirm button's enabled state.
            if (!validateCode()) {
                requireView().findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.VISIBLE
            } else {
                submit()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            activity?.onBackPressed()
        }

        // Add listeners
        addListeners()

    }

    /**
     * Boxes one to three share the generic watcher, and box four gets its own. Only boxes two to
     * four get a delete handler, so Delete in box one keeps the default key behaviour.
     */
    private fun addListeners() {
        addOnChangeListener(requireView().findViewById(R.id.txtCode1))

        addOnChangeListener(requireView().findViewById(R.id.txtCode2))

        addOnChangeListener(requireView().findViewById(R.id.txtCode3))

        addOnClearListener(requireView().findViewById(R.id.txtCode2), requireView().findViewById(R.id.txtCode1))

        addOnClearListener(requireView().findViewById(R.id.txtCode3), requireView().findViewById(R.id.txtCode2))

        addOnClearListener(requireView().findViewById(R.id.txtCode4), requireView().findViewById(R.id.txtCode3))

        requireView().findViewById<AppCompatEditText>(R.id.txtCode4).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    validateCode()

                    // Once the last box is filled, the soft keyboard is hidden; validateCode is
                    // called here only to update the confirm button.
                    val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                    imm.hideSoftInputFromWindow(requireView().findViewById<AppCompatEditText>(R.id.txtCode4).windowToken, 0)
                } else {
                    // The box to the left comes from the layout's nextFocusLeft attribute; if that
                    // id is not found, focus does not move.
                    view?.findViewById<View>(requireView().findViewById<AppCompatEditText>(R.id.txtCode4).nextFocusLeftId)?.requestFocus()
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This runs before afterTextChanged, so a second character is trimmed before the
                // focus logic sees the text.
                filterPinCodeInput(requireView().findViewById(R.id.txtCode4), s, start)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
    }

    private fun addOnChangeListener(targetView: TextView) {
        targetView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                validateCode()

                // The focus targets come from the layout's nextFocusForward and nextFocusLeft
                // attributes; a missing target leaves focus where it is.
                val id = if (s.isNotEmpty()) {
                    targetView.nextFocusForwardId
                } else {
                    targetView.nextFocusLeftId
                }

                view?.findViewById<View>(id)?.requestFocus()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filterPinCodeInput(targetView, s, start)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })
    }

    private fun <T : TextView> addOnClearListener(targetView: T, onClearFocusReceiverView: T?) {
        targetView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN
                && event.keyCode == KeyEvent.KEYCODE_DEL
            ) {
                // Setting text to null fires that box's watcher, which moves focus to its left
                // neighbour. The requestFocus that follows pulls focus back to the box just
                // cleared. Returning true consumes the key so the default deletion does not also
                // run.
                if (targetView.text.toString().isEmpty()) { // If current is empty then previous EditText's number will also be deleted
                    onClearFocusReceiverView?.text = null
                    onClearFocusReceiverView?.requestFocus()
                } else {
                    targetView.text = null
                    targetView.requestFocus()
                }
                return@setOnKeyListener true
            }
            // Any key other than a Delete press is left to the default handling.
            return@setOnKeyListener false
        }
    }

    /**
     * When a box that already holds a character gets another, only the newly inserted one is kept.
     * For example, a box holding "3" gets "7": s = "37" and start = 1, so the box becomes "7". The
     * new one-character text does not trigger another trim.
     */
    private fun filterPinCodeInput(targetView: TextView, s: CharSequence, start: Int) {
        if (s.length > 1) {
            targetView.text = s[start].toString()
        }
    }

    private fun validateCode(): Boolean {
        // Each check clears any error shown before.
        requireView().findViewById<JoynTextView>(R.id.txtErrorMessage).visibility = View.GONE
        if (requireView().findViewById<AppCompatEditText>(R.id.txtCode1).length() <= 0 ||
            requireView().findViewById<AppCompatEditText>(R.id.txtCode2).length() <= 0 || requireView().findViewById<AppCompatEditText>(R.id.txtCode3).length() <= 0 || requireView().findViewById<AppCompatEditText>(R.id.txtCode4).length() <= 0
        ) {
            requireView().findViewById<MaterialButton>(R.id.btnConfirm).isEnabled = false
            return false
        } else {
            requireView().findViewById<MaterialButton>(R.id.btnConfirm).isEnabled = true
            return true
        }
    }

    private fun submit() {
        // The characters are joined in box order, so boxes "1", "2", "3", "4" give "1234".
        val code = "${requireView().findViewById<AppCompatEditText>(R.id.txtCode1).text.toString()}${requireView().findViewById<AppCompatEditText>(R.id.txtCode2).text.toString()}${requireView().findViewById<AppCompatEditText>(R.id.txtCode3).text.toString()}${requireView().findViewById<AppCompatEditText>(R.id.txtCode4).text}"
        requireView().findViewById<View>(R.id.loading_pincode).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.loading_pincode).bringToFront()

        disposable.add(
            model.verifyUser(code)
                .applySchedulers()
                .doFinally {
                    // doFinally runs after both success and error, so the overlay is always
                    // removed.
                    requireView().findViewById<View>(R.id.loading_pincode).visibility = View.GONE
                }
                .subscribe({
                    (activity as SignupActivity).onUserVerified(it)
                }, {
                    // On failure the entered characters stay in place, so the user can confirm
                    // again.
                    ErrorHandler.show(it)
                })
        )
    }

    companion object {

        const val TAG = "PinCodeFragment"

        private const val ARG_USER_PHONE_NUMBER = "phoneNumber"

        /**
         * The phone number passes through the arguments bundle and is read back in onViewCreated.
         */
        fun newInstance(phoneNumber: String) = PinCodeFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_USER_PHONE_NUMBER, phoneNumber)
            }
        }
    }
}
