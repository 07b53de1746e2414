/*
 * Shows one stored card's membership details, with its editable fields and consents, and guards
 * leaving the screen against unsaved edits. attachModel looks the card up by the cardId argument
 * and gets an activity-scoped view model. displayPartnerSettings then observes the model's field
 * and consent lists, showing the save button and recording each editable value's starting state in
 * initialMap. When the user navigates home, hasUserMadeChanges snapshots the current editable
 * values into endMap and compares them with initialMap. It then either lets the back press proceed
 * or shows a dialog to save or discard.
 */
package com.dallaren.joyn.ui.partner

import android.app.AlertDialog
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Typeface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.button.MaterialButton
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.Consents
import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.ui.adapters.ConsentRecyclerAdapter
import com.dallaren.joyn.ui.adapters.FieldRecyclerAdapter
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.BaseMembershipInfoViewModel
import com.dallaren.joyn.viewmodel.MembershipInfoViewModel
import com.dallaren.joyn.views.JoynTextView

import io.reactivex.functions.Consumer

class MembershipInfoFragment : BaseMembershipInfoFragment<MembershipInfoViewModel>(R.layout.membership_info_fragment) {

    companion object {
        const val TAG: String = "MembershipInfoFragment"

        /**
         * The id goes into the arguments bundle, and attachModel reads it back under the same key.
         */
        fun newInstance(cardId: String): MembershipInfoFragment {
            return MembershipInfoFragment().withArgs("cardId" to cardId)
        }
    }

    /**
     * Set by attachModel; it stays null when the argument is absent or DataManager has no card for
     * it, and then neither description text is chosen.
     */
    private var card: CardModel? = null

    override fun attachModel(): MembershipInfoViewModel {
        val fragmentActivity = activity!!
        // Without a found card the factory stays null and ViewModelProviders falls back to its
        // default factory; because the model is scoped to the activity, fragments of the same
        // activity get the same instance.
        var factory: ViewModelProvider.Factory? = null
        arguments?.getString("cardId")?.let {
            card = DataManager.getCard(it)
            card?.let { cardModel ->
                factory = BaseMembershipInfoViewModel.factory(activity!!, cardModel)
            }
        }

        return ViewModelProviders.of(fragmentActivity, factory).get(BaseMembershipInfoViewModel::class.java) as MembershipInfoViewModel
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The image holder starts hidden here; the hideImageLayout observer may show it again.
        this.view!!.findViewById<ConstraintLayout>(R.id.cardImagesHolder).visibility = View.GONE

        displayPartnerSettings()

        val customFields = view!!.findViewById<RecyclerView>(R.id.customFields)
        customFields.adapter = this.adapter

        val customConsents = view!!.findViewById<RecyclerView>(R.id.customConsents)
        customConsents.adapter = this.adapterConsents
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null value matches neither branch, so the visibility is left as it was.
        model.hideImageLayout.observe(viewLifecycleOwner, Observer<Boolean> {
            when {
                it == true -> { this.view!!.findViewById<ConstraintLayout>(R.id.cardImagesHolder).visibility = View.GONE }
                it == false -> { this.view!!.findViewById<ConstraintLayout>(R.id.cardImagesHolder).visibility = View.VISIBLE }
            }
        })
        if (card?.isPartnerCard == true) {
            this.view!!.findViewById<JoynTextView>(R.id.cardInfoDescription).text = context?.getString(R.string.provider_partner_type_description)
        } else if (card?.isBasicCard == true) {
            this.view!!.findViewById<JoynTextView>(R.id.cardInfoDescription).text = context?.getString(R.string.provider_manual_type_description)
        }

        val cardDescription = this.view!!.findViewById<JoynTextView>(R.id.cardInfoDescription)
        var description = cardDescription.text.toString()

        // Example: "Use *Joyn* now" gives starPosition 4 and secondStarPosition 9; with the
        // asterisks removed the text is "Use Joyn now", and the span from 4 to 8 covers "Joyn",
        // since the closing index shifts left by the one removed opening asterisk.
        val starPosition = description.indexOf("*")
        val secondStarPosition = description.indexOf("*", starPosition + 1)

        description = description.replace("*", "").replace("*", "")

        // Bold the text that was enclosed in the two asterisks
        val descriptionSpannable = SpannableString(description)
        descriptionSpannable.setSpan(StyleSpan(Typeface.BOLD), starPosition, secondStarPosition - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        this.view!!.findViewById<JoynTextView>(R.id.cardInfoDescription).text = descriptionSpannable

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home only goes back when nothing changed; otherwise hasUserMadeChanges has shown its
        // dialog and the press is consumed. The method returns true for every item, including ones
        // passed to super.
        when (item?.itemId) {
            android.R.id.home -> if (hasUserMadeChanges()) return true else activity?.onBackPressed()
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * This method gets an initial map (data stored when fields first opened) and
     * compares it with an end map (data stored when leaving the fields)
     * Returns true if both maps share the same data
     */
    private fun compareMaps(initialMap: Map<String, Any?>, endMap: Map<String, Any?>): Boolean {
        // Only keys of initialMap are checked, so keys found only in endMap are ignored. Two pairs
        // count as unchanged: a null or empty start value against "NotSet", and a null start value
        // against "". Example: a field first seen as "NotSet" is stored as "" in initialMap, and
        // if it still reads "NotSet" at exit it is not a change.
        for (entry in initialMap) {
            val endValue = endMap[entry.key]
            if ((entry.value != null && entry.value != "" || endValue != "NotSet") && (entry.value != null || endValue != "")) {
                if (entry.value != endValue) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Snapshot of the current editable values taken by hasUserMadeChanges; it is cleared before
     * every return, so each call takes a fresh snapshot.
     */
    private val endMap: HashMap<String, Any?> = HashMap()
    /**
     * Returns false when the editable values match their starting state; otherwise it shows the
     * save-or-discard dialog and returns true, so the caller stays on the screen and lets the
     * dialog decide.
     */
    fun hasUserMadeChanges(): Boolean {
        if (endMap.isEmpty()) {
            model.fieldsLive.value?.forEach { property ->
                if (property.isEditable) {
                    endMap[property.memberProperty] = property.value
                }
            }

            model.consentsLive.value?.forEach { consent ->
                if (consent.isEditable) {
                    endMap[consent.memberProperty] = consent.value
                }
            }
        }

        if (compareMaps(initialMap, endMap)) {
            endMap.clear()
            //user has not made any changes, continue closing activity and do not show alertDialog
            return false
        } else {
            // Save runs validateForm first; if validation fails nothing is saved and the dialog
            // just closes.
            AlertDialog.Builder(context)
                    .setMessage(R.string.unsaved_changes_dialog)
                    .setPositiveButton(R.string.unsaved_changes_save) { _, _ ->
                        if (validateForm()) {
                            // The save button is disabled during the request so it can't be
                            // pressed again until either callback re-enables it.
                            view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = false
                            activity?.let {
                                model.saveCard(it, Consumer {
                                    view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = true
                                    activity?.let {
                                        Toast.makeText(it, it.resources.getString(R.string.Generic_updated), Toast.LENGTH_LONG).show()
                                        // On success the fragment leaves by popping the activity's
                                        // back stack.
                                        it.supportFragmentManager.popBackStack()
                                    }
                                }, Consumer {
                                    // The save can be tried again, and the user is told it failed.
                                    view?.findViewById<MaterialButton>(R.id.btnSave)?.isEnabled = true
                                    Toast.makeText(JoynApp.appContext, R.string.no_connection_body, Toast.LENGTH_LONG).show()
                                })
                            }
                        }
                    }
                    .setNegativeButton(R.string.unsaved_changes_discard) { _, _ ->
                        fragmentManager?.popBackStack()
                        // Discard leaves the screen, then asks DataManager and the shared model to
                        // refresh their data.
                        DataManager.refreshLocalData()
                        model.refresh()
                    }
                    .setCancelable(true)
                    .show()
        }

        endMap.clear()
        //user has made changes, continue showing alertDialog
        return true
    }

    override fun isRegistration(): Boolean {
        return false
    }

    private fun displayPartnerSettings() {
        // An item counts as editable only when isEditable is set and providerId is null or
        // nonzero. Any such item makes the save button visible, and both adapters are enabled
        // exactly when that button is visible.
        model.fieldsLive.observe(viewLifecycleOwner, Observer<List<Field>> {
            it?.forEach { property ->
                if (property.isEditable && (model.providerId == null || model.providerId != 0)) {
                    view!!.findViewById<MaterialButton>(R.id.btnSave).visibility = View.VISIBLE

                    // Only the first value seen per key is kept, so later emissions of the list
                    // don't move the baseline; "NotSet" is stored as "" to match the pairs
                    // compareMaps treats as equal.
                    if(!initialMap.containsKey(property.memberProperty)){
                        initialMap[property.memberProperty] = if(property.value == "NotSet") "" else property.value
                    }
                }
            }

            view!!.findViewById<RecyclerView>(R.id.customFields).adapter?.let { it as FieldRecyclerAdapter
                it.enabled = view!!.findViewById<MaterialButton>(R.id.btnSave).visibility == View.VISIBLE
            }
            view!!.findViewById<RecyclerView>(R.id.customConsents).adapter?.let { it as ConsentRecyclerAdapter
                it.enabled = view!!.findViewById<MaterialButton>(R.id.btnSave).visibility == View.VISIBLE
            }
        })

        model.consentsLive.observe(viewLifecycleOwner, Observer<List<Consents>> {
            // With no consents the divider is hidden and the adapters' enabled flags are left as
            // they are.
            if (it.isNullOrEmpty()) {
                view!!.findViewById<View>(R.id.dividerLineConsents).visibility = View.GONE
            } else {

                it.forEach { consent ->
                    if (consent.isEditable && (model.providerId == null || model.providerId != 0)) {
                        view!!.findViewById<MaterialButton>(R.id.btnSave).visibility = View.VISIBLE
                        // put replaces any earlier value for the key on each emission of the list.
                        initialMap.put(consent.memberProperty, consent.value)
                    }
                }

                view!!.findViewById<RecyclerView>(R.id.customFields).adapter?.let { it as FieldRecyclerAdapter
                    it.enabled = view!!.findViewById<MaterialButton>(R.id.btnSave).visibility == View.VISIBLE
                }
                view!!.findViewById<RecyclerView>(R.id.customConsents).adapter?.let { it as ConsentRecyclerAdapter
                    it.enabled = view!!.findViewById<MaterialButton>(R.id.btnSave).visibility == View.VISIBLE
                }

            }
        })


        // The title is set once from the model when this runs, not from an observer.
        activity?.let { it.title = model.name }
    }

}
