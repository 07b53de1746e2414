/*
 * The base class for sign-in fragments. After the activity is created, it fetches the
 * activity-scoped SignInViewModel, so all sign-in fragments in the same activity share one model
 * instance.
 */
package com.dallaren.joyn.ui.signin

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.annotation.LayoutRes
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.viewmodel.SignInViewModel

abstract class BaseSignInFragment(@LayoutRes layoutRes: Int) : BaseFragment(layoutRes) {

    /**
     * This can be read only after onActivityCreated has run.
     */
    protected lateinit var model: SignInViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        model = ViewModelProviders.of(activity!!).get(SignInViewModel::class.java)
    }
}
