/*
 * Opens the launching intent's link through NavigationComponent; with no link data it starts
 * MainActivity and closes itself instead.
 */
package com.dallaren.joyn.push

import android.os.Bundle
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.common.BaseActivity

class DeepLinkingHostActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = intent.data

        if (data == null) {
            startActivity(MainActivity.create(this))
            // finish() and return keep the deep-link path below from running with null data.
            finish()
            return
        }

        val navigationComponent =
            NavigationComponent(this, data, true, true, api)
        navigationComponent.handleDeepLink()
    }
}
