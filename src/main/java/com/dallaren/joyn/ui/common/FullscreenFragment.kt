/*
 * Base for full-screen fragments whose titleRes sets the activity title on resume and supplies the
 * English screen name.
 */
package com.dallaren.joyn.ui.common

import android.support.annotation.LayoutRes
import android.support.annotation.StringRes

import com.dallaren.joyn.utils.LocaleUtils

abstract class FullscreenFragment constructor(@LayoutRes layoutRes: Int) : BaseFragment(layoutRes) {

    @get:StringRes
    abstract val titleRes: Int

    override fun onResume() {
        super.onResume()
        // A titleRes of zero or less skips the title and falls back to the base screen name.
        if (titleRes > 0) {
            activity!!.setTitle(getString(titleRes))
        }
    }

    // Screen names are always reported with the English title
    override val screenName: String get() {
        if (titleRes > 0) {
            return LocaleUtils.englishRes.getString(titleRes)
        }
        return super.screenName
    }
}
