/*
 * Settings screen for a manual card, sharing card_settings_fragment with CardSettingsFragment.
 * attachModel builds an activity-scoped CardSettingsManualViewModel only when the activity,
 * arguments and card all exist. onViewCreated sets the title and underlines the delete button. It
 * wires that button to a confirmation dialog whose OK calls model.deleteCard, and the Action
 * passed in removes the card by membershipId, shows a toast, returns RESULT_FIRST_USER and
 * finishes.
 */
package com.dallaren.joyn.ui.partner

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Toast
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.BaseCardSettingsViewModel
import com.dallaren.joyn.viewmodel.CardSettingsManualViewModel
import com.dallaren.joyn.views.JoynTextView
import io.reactivex.functions.Action

class CardSettingsManualFragment
    : BaseCardSettingsFragment<CardSettingsManualViewModel>(R.layout.card_settings_fragment) {


    override fun attachModel(): CardSettingsManualViewModel? {
        return activity?.run {
            arguments?.let {
                val card = DataManager.getCard(it.getString("cardId"))
                card?.let {
                    // The return is non-local because let and run are inline. If the arguments or
                    // the card are null, the chain evaluates to null instead.
                    return ViewModelProviders.of(this, BaseCardSettingsViewModel.factory(this, it)).get(CardSettingsManualViewModel::class.java)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument or card leaves card null, which gives an empty title and a null
        // issuer in the toast.
        val card = arguments?.getString("cardId")?.let { DataManager.getCard(it) }

        activity?.title = card?.providerSettings?.name ?: ""

        // Underline button text
        val deleteTxt = SpannableString(getString(R.string.Settings_tile_delete_button))
        deleteTxt.setSpan(UnderlineSpan(), 0, deleteTxt.length, 0)
        requireView().findViewById<JoynTextView>(R.id.btnDeleteCardSettings).text = deleteTxt
        // The underline comes from both the span and the paint flag.
        requireView().findViewById<JoynTextView>(R.id.btnDeleteCardSettings).paintFlags = requireView().findViewById<JoynTextView>(R.id.btnDeleteCardSettings).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Delete membership
        requireView().findViewById<JoynTextView>(R.id.btnDeleteCardSettings).setOnClickListener {
            AlertDialog.Builder(context!!)
                    .setMessage(getString(R.string.Settings_tile_confirm_deletion_body))
                    .setPositiveButton(getString(R.string.Generic_ok)
                    ) { _, _ ->
                                model?.deleteCard(Action {
                                    activity?.run {
                                        // Manual cards are removed from DataManager by
                                        // membershipId, while the other settings screen uses
                                        // providerId.
                                        DataManager.deleteCard(card?.membershipId ?: "")
                                        Toast.makeText(context, String.format(getString(R.string.item_deleted), card?.issuer), Toast.LENGTH_SHORT).show()
                                        // This screen reports RESULT_FIRST_USER rather than the
                                        // RESULT_REMOVED used by CardSettingsFragment, so callers
                                        // must check for both codes.
                                        setResult(Activity.RESULT_FIRST_USER)
                                        finish()
                                    }
                                })
                    }
                    .setNegativeButton(R.string.Generic_cancel, null)
                    .show()
        }
    }

    companion object {
        const val TAG = "CardSettingsManualFragment"
        fun newInstance(cardId: String) = CardSettingsManualFragment().withArgs("cardId" to cardId)
    }
}
