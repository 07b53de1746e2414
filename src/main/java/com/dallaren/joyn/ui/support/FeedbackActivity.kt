package com.dallaren.joyn.ui.support

import android.os.Bundle
import com.dallaren.joyn.ui.common.BaseActivity

/**
 * Hosts the feedback screens. The "feedback" extra carries the FeedbackType: NONE (or none at all)
 * opens the thumbs up/down choice, a chosen type goes straight to the comment screen.
 */
class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val feedbackType = intent.getSerializableExtra("feedback") as? FeedbackType ?: FeedbackType.NONE
            supportFragmentManager
                    .beginTransaction()
                    .add(android.R.id.content,
                            if (feedbackType == FeedbackType.NONE) FeedbackHomeFragment.newInstance()
                            else FeedbackMainFragment.newInstance(feedbackType))
                    .commit()
        }
    }
}
