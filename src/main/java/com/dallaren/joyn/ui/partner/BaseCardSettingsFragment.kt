/*
 * Base for card settings screens that reads a card id from the fragment arguments and lazily gets
 * a typed view model from the subclass.
 */
package com.dallaren.joyn.ui.partner

import android.support.annotation.LayoutRes

import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.viewmodel.BaseCardSettingsViewModel

abstract class BaseCardSettingsFragment<T : BaseCardSettingsViewModel>(@LayoutRes layoutRes: Int) : BaseFragment(layoutRes) {
    val cardId: String by lazy {
        // Needs a "cardId" string argument; without one, the cast throws on first access.
        arguments?.get("cardId") as String
    }

    /**
     * attachModel runs only once, on first access to model.
     */
    protected val model: T? by lazy {
        attachModel()
    }

    abstract fun attachModel(): T?
}
