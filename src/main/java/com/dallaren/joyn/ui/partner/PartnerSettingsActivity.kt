/*
 * Opens the settings screen for a card. makeIntent packs the NewCard as a parcelable under
 * EXTRA_STREAM with ACTION_EDIT. On first creation, onCreate reads the card back and adds
 * PartnerSettingsManualFragment when isManualCard is true, and PartnerSettingsFragment otherwise.
 */
package com.dallaren.joyn.ui.partner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.ui.common.BaseActivity

class PartnerSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // The card is assigned to a non-null type, so the activity has to be started with an
            // intent from makeIntent that carries the extra.
            val card: NewCard = intent.getParcelableExtra(Intent.EXTRA_STREAM)
            supportFragmentManager.beginTransaction().apply {
                add(
                    android.R.id.content,
                    if (card.isManualCard()) PartnerSettingsManualFragment.newInstance(card)
                    else PartnerSettingsFragment.newInstance(card)
                )
            }.commit()
        }
    }

    companion object {
        /**
         * Result codes 2 and 1 are distinct from Activity.RESULT_OK (-1) and RESULT_CANCELED (0),
         * so a caller can tell whether the card was updated or removed.
         */
        const val RESULT_UPDATED = 2
        const val RESULT_REMOVED = 1
        const val REQUEST_CAMERA_PERMISSION = 1

        fun makeIntent(context: Context, card: NewCard): Intent =
            Intent(context, PartnerSettingsActivity::class.java)
                .setAction(Intent.ACTION_EDIT)
                .putExtra(Intent.EXTRA_STREAM, card)
    }
}
