/*
 * Settings screen for one non-manual card. The "cardId" argument is resolved through DataManager
 * in both attachModel and onViewCreated. onViewCreated wires the delete-card dialog and the
 * notification switch to the view model and shows the switch only for partner cards. onStart sets
 * up the membership-removal section, which is shown only for cards that are neither manual nor
 * basic, and it underlines both action buttons. Every successful delete path sets RESULT_REMOVED
 * on the activity and finishes it.
 */
package com.dallaren.joyn.ui.partner

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.CardNotificationSettings
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.log.LogEventKey
import com.dallaren.joyn.log.LogEventValue
import com.dallaren.joyn.utils.ClickDebouncer
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.BaseCardSettingsViewModel
import com.dallaren.joyn.viewmodel.CardSettingsViewModel
import com.dallaren.joyn.views.JoynTextView

/**
 * Holds the same string as the literal keys used in newInstance and onStart, so all three must be
 * changed together.
 */
const val ARG_WAS_MEMBERSHIP_DELETED = "wasMembershipDeleted"

class CardSettingsFragment : BaseCardSettingsFragment<CardSettingsViewModel>
        (R.layout.card_settings_fragment) {

    companion object {
        const val TAG: String = "CardSettingsFragment"
        /**
         * wasMembershipDeleted defaults to false; when it is true, onStart disables and greys the
         * remove-membership button.
         */
        fun newInstance(cardId: String, wasMembershipDeleted: Boolean = false): CardSettingsFragment {

            return CardSettingsFragment().withArgs(
                    "cardId" to cardId,
                    "wasMembershipDeleted" to wasMembershipDeleted)
        }


    }

    /**
     * Set in onViewCreated and read in onStart and in the delete callback; it stays null when
     * DataManager has no card for the id.
     */
    var cardModel: CardModel? = null

    /**
     * Yields null when the fragment has no activity or no arguments. The model is scoped to the
     * activity. When the card is missing, a null factory is passed, and ViewModelProviders falls
     * back to its default factory.
     */
    override fun attachModel(): CardSettingsViewModel? {
        return activity?.let { activity ->
            arguments?.let { arguments ->
                val cardId = arguments["cardId"] as String
                val card = DataManager.getCard(cardId)
                ViewModelProviders.of(activity, card?.let { BaseCardSettingsViewModel.factory(activity, it) })
                        .get(CardSettingsViewModel::class.java)
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cardId = arguments?.get("cardId") as String
        cardModel = DataManager.getCard(cardId)
        // The callback logs and deletes against this captured value, the card as it was when the
        // view was created.
        val cardModelCopy = cardModel
        displayPartnerSettings(cardModelCopy)
        // The flow is a confirmation dialog, then model.deleteCard. Only inside its completion
        // callback does the card get logged, removed from DataManager, announced in a toast, and
        // the activity finished.
        this.view!!.findViewById<JoynTextView>(R.id.btnDeleteCardSettings).setOnClickListener {

            AlertDialog.Builder(context!!)
                    .setMessage(getString(R.string.Settings_tile_confirm_deletion_body))
                    .setPositiveButton(getString(R.string.Generic_yes)) { _, _ ->
                        model?.deleteCard {
                            // The type tag is chosen by precedence: a partner card is logged as
                            // PARTNER even if it is also flagged manual, then MANUAL, then BASIC.
                            cardModelCopy?.let { card ->
                                if (card.isPartnerCard) {
                                    Log.builder
                                            .add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_PARTNER)
                                            .logEvent(LogEvent.EVENT_CARD_SETTINGS_DELETE_CARD)
                                } else if (card.isManualCard) {
                                    Log.builder
                                            .add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_MANUAL)
                                            .logEvent(LogEvent.EVENT_CARD_SETTINGS_DELETE_CARD)
                                } else {
                                    Log.builder
                                            .add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_BASIC)
                                            .logEvent(LogEvent.EVENT_CARD_SETTINGS_DELETE_CARD)
                                }
                                DataManager.deleteCard(card.providerId)
                            }
                            // The toast names the provider when provider settings exist, and the
                            // issuer otherwise. For example, settings named "Gym" give
                            // item_deleted formatted with "Gym".
                            cardModel?.providerSettings?.let {
                                Toast.makeText(context, String.format(getString(R.string.item_deleted), it.name), Toast.LENGTH_SHORT).show()
                            } ?: run {
                                Toast.makeText(context, String.format(getString(R.string.item_deleted), cardModel?.issuer), Toast.LENGTH_SHORT).show()
                            }
                            // RESULT_REMOVED tells the launching screen that the card is gone.
                            activity?.setResult(RESULT_REMOVED)
                            activity?.finish()
                        }
                    }
                    .setNegativeButton(R.string.Generic_cancel, null)
                    .show()
        }
        // setChecked also fires this listener, so each value pushed by the observer below is sent
        // back to model.setNotifications.
        this.view!!.findViewById<SwitchCompat>(R.id.notificationsRadioCardSettings).setOnCheckedChangeListener { _, isChecked ->
            model?.setNotifications(isChecked)
        }
        // The observer is tied to the fragment's lifecycle, and each emission sets the switch; a
        // null emission leaves it unchecked.
        model?.notifSettings?.let { notifSettings ->
            notifSettings.observe(this, Observer {
                setNotificationsToggle(it)
            })
        }
    }

    /**
     * This runs on every start, so listeners, visibility and underlines are reapplied each time
     * the fragment returns to the foreground.
     */
    override fun onStart() {
        super.onStart()
        val deleteText = SpannableString(getString(R.string.Settings_tile_delete_button))
        cardModel?.let { cardModel ->

            if (!cardModel.isManualCard && !cardModel.isBasicCard) {
                view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).setOnClickListener {
                    ClickDebouncer.debounceClick {
                        val deleteMembershipSettings = cardModel.providerSettings
                        // Missing provider settings count as unsupported and lead to the
                        // explanatory dialog instead.
                        if (deleteMembershipSettings?.supportsMembershipDeletion == true) {
                            AlertDialog.Builder(context!!)
                                    .setTitle(R.string.membership_settings_delete_membership_confirm_title)
                                    .setMessage(R.string.membership_settings_delete_membership_confirm_body)
                                    .setPositiveButton(getString(R.string.Generic_yes)) { _, _ ->
                                        model?.deleteMembership {
                                            model?.deleteCard {

                                                if (cardModel.isPartnerCard) {
                                                    Log.builder
                                                            .add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_PARTNER)
                                                            .logEvent(LogEvent.EVENT_CARD_SETTINGS_DELETE_MEMBERSHIP)
                                                } else if (cardModel.isManualCard) {
                                                    Log.builder
                                                            .add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_MANUAL)
                                                            .logEvent(LogEvent.EVENT_CARD_SETTINGS_DELETE_MEMBERSHIP)
                                                } else {
                                                    Log.builder
                                                            .add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_BASIC)
                                                            .logEvent(LogEvent.EVENT_CARD_SETTINGS_DELETE_MEMBERSHIP)
                                                }

                                                DataManager.deleteCard(cardModel.providerId)
                                                activity?.setResult(RESULT_REMOVED)
                                                activity?.finish()
                                            }
                                        }
                                    }
                                    .setNegativeButton(R.string.Generic_cancel, null)
                                    .show()
                        } else {
                            // deletion not allowed
                            val alertDialog = AlertDialog.Builder(context!!)
                                    .setTitle(R.string.membership_settings_delete_membership_title)
                                    .setMessage(deleteMembershipSettings?.membershipDeletionNotSupportedText)
                                    .setNegativeButton(R.string.Generic_ok, null)
                                    .create()
                            // The dialog's message view exists only after show(), so the lookup
                            // and linkify must come after this call.
                            alertDialog.show()

                            val messageView = alertDialog.findViewById<View>(android.R.id.message) as TextView
                            // Linkify.ALL turns web URLs, email addresses and phone numbers in the
                            // provider's text into tappable links.
                            Linkify.addLinks(messageView, Linkify.ALL)
                            messageView.linksClickable = true
                        }
                    }
                }
                view!!.findViewById<View>(R.id.separator).visibility = View.VISIBLE
                view!!.findViewById<JoynTextView>(R.id.removeMembershipTextView).visibility = View.VISIBLE
                view!!.findViewById<JoynTextView>(R.id.removeMembershipDescTextView).visibility = View.VISIBLE
                view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).visibility = View.VISIBLE

                // A pending membership, or one already pending deletion or deleted, keeps the
                // button visible but disabled and grey.
                if (cardModel.isPending || cardModel.isPendingDeletion || cardModel.isDeleted) {
                    view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).isEnabled = false
                    view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).setTextColor(Color.GRAY)
                }

                view!!.findViewById<JoynTextView>(R.id.revertTextView).visibility = View.VISIBLE



            } else {
                view!!.findViewById<View>(R.id.separator).visibility = View.GONE
                view!!.findViewById<JoynTextView>(R.id.removeMembershipTextView).visibility = View.GONE
                view!!.findViewById<JoynTextView>(R.id.removeMembershipDescTextView).visibility = View.GONE
                view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).visibility = View.GONE
                view!!.findViewById<JoynTextView>(R.id.revertTextView).visibility = View.GONE // If CardModel.isBasicCard/isManualCard
            }

            //Underlining text:

            deleteText.setSpan(UnderlineSpan(), 0, deleteText.length, 0)
            // The span and the paint flag both underline the text; the second also covers text not
            // carried by the span.
            view!!.findViewById<JoynTextView>(R.id.btnDeleteCardSettings).text = deleteText
            view!!.findViewById<JoynTextView>(R.id.btnDeleteCardSettings).apply {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            val deleteMembershipText = SpannableString(getString(R.string.Settings_tile_delete_membership_button))
            deleteMembershipText.setSpan(UnderlineSpan(), 0, deleteMembershipText.length, 0)
            view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).text = deleteMembershipText
            view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).apply {
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            }
            // This check runs after the state check above, so either condition alone leaves the
            // button disabled.
            if (arguments?.getBoolean("wasMembershipDeleted", false) == true) {
                view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).isEnabled = false
                view!!.findViewById<JoynTextView>(R.id.removeMembershipButton).setTextColor(Color.GRAY)
            }
        }

    }


    /**
     * The notification toggle is shown only when the card is a partner card. The activity title
     * becomes the provider name, or empty when there is none.
     */
    private fun displayPartnerSettings(value: CardModel?) {
        if (value?.isPartnerCard == true) {
            view!!.findViewById<RelativeLayout>(R.id.layoutNotificationsToggle).visibility = View.VISIBLE
        } else {
            view!!.findViewById<RelativeLayout>(R.id.layoutNotificationsToggle).visibility = View.GONE
        }

        activity?.setTitle(value?.providerSettings?.name ?: "")
    }

    /*
        methods to manipulate the notifications switch
     */
    private fun setNotificationsToggle(value: CardNotificationSettings?) {
        // Null settings or a null ReceivePushNotifications show the switch as off.
        view!!.findViewById<SwitchCompat>(R.id.notificationsRadioCardSettings).isChecked = value?.ReceivePushNotifications
                ?: false
    }
}
