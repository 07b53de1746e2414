/*
 * A sign-in screen fragment that only supplies its layout.
 */
package com.dallaren.joyn.ui.signin

import com.dallaren.joyn.R

class AutomaticSearchFragment : BaseSignInFragment(R.layout.fragment_automatic_search) {

    companion object {
        const val TAG = "AutomaticSearchFragment"
    }
}
