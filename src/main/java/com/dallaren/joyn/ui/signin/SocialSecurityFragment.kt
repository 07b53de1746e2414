/*
 * Sign-up step that takes a social security number and moves on to registration once the model
 * accepts it.
 */
package com.dallaren.joyn.ui.signin

import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.TextInputEditText
import android.view.View

import com.dallaren.joyn.R

class SocialSecurityFragment : BaseSignInFragment(R.layout.signin_social_security) {

    override val screenName = "Sign up - Social security"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.next).setOnClickListener {
            // When setSocialSecurity returns false, the field only gets the generic error and the
            // screen stays. On success, the host continues to registration; it must be a
            // SignupActivity, or the cast throws.
            if (!model.setSocialSecurity(view.findViewById<TextInputEditText>(R.id.social_security_number).text.toString()))
                view.findViewById<TextInputEditText>(R.id.social_security_number).error = getString(R.string.Generic_input_validation_error)
            else
                (activity as SignupActivity).continueToRegister()
        }
    }
}
