/*
 * Shows one card full screen. onCreate reads the "cardId" extra, looks the card up in DataManager
 * and binds it through CardViewHolder, then hide() hides the action bar at once and posts a
 * runnable that sets the immersive system UI flags 300 ms later. A tap on the content root
 * finishes the activity. create builds the launch intent under the same "cardId" key that onCreate
 * reads.
 */
package com.dallaren.joyn.ui.partner

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.ClickDebouncer
import com.dallaren.joyn.utils.withExtras
import kotlinx.android.synthetic.main.activity_card_fullscreen.*

class CardFullscreenActivity : BaseActivity() {
    // Built with no looper argument, so it posts to the looper of the thread that constructs the
    // activity, the main thread that view changes need.
    private val mHideHandler = Handler()

    private val mHidePart2Runnable = object : Runnable {
        @SuppressLint("InlinedApi")
        override fun run() {
            // IMMERSIVE_STICKY with HIDE_NAVIGATION and FULLSCREEN hides both bars; a swipe shows
            // them only briefly before they hide again.
            fullscreen_content.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LOW_PROFILE or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_fullscreen)

        actionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<View>(android.R.id.content).setOnClickListener {
            ClickDebouncer.debounceClick{
                finish()
            }
        }

        val cardId = intent.getStringExtra("cardId")
        val card = DataManager.getCard(cardId)

        // A missing card leaves the layout unbound, but the bars are still hidden.
        if (card != null) CardViewHolder(findViewById<View>(R.id.fullscreen_content)).bind(card)

        hide()
    }

    private fun hide() {
        actionBar?.hide()
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    companion object {
        private const val UI_ANIMATION_DELAY = 300

        fun create(context: Context, card: String) =
                Intent(context, CardFullscreenActivity::class.java).withExtras("cardId" to card)
    }
}
