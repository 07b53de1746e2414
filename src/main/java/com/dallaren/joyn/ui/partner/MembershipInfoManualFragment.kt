/*
 * Shows and edits a manually entered membership card: its issuer, membership number, barcode and
 * expiry month. The fragment shares an activity-scoped view model, built from the card id in its
 * arguments. Text watchers, the date picker and the scanner push the user's edits into that model.
 * On the first start the loaded values are copied into a map. When the user presses Up, the
 * current values are copied again and compared with that map, and any difference opens a dialog
 * that either saves through the model or discards by leaving the screen and refreshing data.
 */
package com.dallaren.joyn.ui.partner

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.ui.barcode.ScannerActivity
import com.dallaren.joyn.utils.parseDateObjectToStringDisplayFormatShort
import com.dallaren.joyn.utils.parseDateToDisplayDate
import com.dallaren.joyn.utils.parseDateToShortDisplayFormat
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.utils.ValidationHandler
import com.dallaren.joyn.viewmodel.BaseMembershipInfoViewModel
import com.dallaren.joyn.viewmodel.MembershipInfoManualViewModel
import com.dallaren.joyn.views.ButtonHolderView
import com.dallaren.joyn.views.JoynTextView
import com.dallaren.joyn.views.TitleTextHolderView
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder

import io.reactivex.functions.Consumer

import java.util.Calendar
import java.util.HashMap

class MembershipInfoManualFragment : BaseMembershipInfoFragment<MembershipInfoManualViewModel>(R.layout.membership_info_fragment_manual) {

    private val calendar = Calendar.getInstance()
    /**
     * Filled once, on the first onStart; it stays empty until then, which is how onStart tells a
     * first start from a later one.
     */
    private val initialManualMap = HashMap<String, Any?>()
    /**
     * Refilled from the model on each hasUserMadeChanges call, so it holds only the latest state
     * being compared.
     */
    private val endManualMap = HashMap<String, Any?>()
    /**
     * Set to false by the issuer watcher when the field reports an error and is empty; while it is
     * false, Up neither navigates nor shows the unsaved-changes dialog.
     */
    private var isSaveAllowed = true

    companion object {
        const val TAG = "MembershipInfoManualFragment"

        /**
         * Stores the card id under the key that attachModel reads back, so the two keys must stay
         * in step.
         */
        fun newInstance(cardId: String): MembershipInfoManualFragment =
            MembershipInfoManualFragment().withArgs(
                "cardId" to cardId
            )
    }

    /**
     * Scoped to the activity, so other fragments in the same activity get the same model instance.
     * The card is looked up by the id from the arguments and wrapped in the base factory. The
     * result is then cast to the manual subtype, and that cast throws if the factory produced
     * another kind of model.
     */
    override fun attachModel(): MembershipInfoManualViewModel =
        ViewModelProviders.of(activity!!, arguments?.getString("cardId")?.let {
            DataManager.getCard(it)
        }?.let {
            BaseMembershipInfoViewModel.factory(activity!!, it)
        }).get(BaseMembershipInfoViewModel::class.java) as MembershipInfoManualViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView).setEditable(true)
        view!!.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView).setRightDrawable(
            R.drawable.ic_barcode
        )
        view!!.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView).setHint()
        view!!.findViewById<ButtonHolderView>(R.id.dateButtonHolderView).setEditable(true)
        view!!.findViewById<ButtonHolderView>(R.id.dateButtonHolderView)
            .setRightDrawable(R.drawable.ic_triangle)
        // Bound to the view lifecycle, so any change to model.barcode updates the barcode field
        // only while the view exists.
        model.barcode.observe(viewLifecycleOwner, Observer {
            view!!.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView)?.setContent(
                it?.Value
            )
        })
    }

    override fun notifyFieldsLoaded() {
        super.notifyFieldsLoaded()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        notifyFieldsLoaded()
        val desc = this.view!!.findViewById<JoynTextView>(R.id.cardInfoDescription)
        val text = desc.text.toString()
        // Finds the first two asterisks in the description; the text must hold such a pair for the
        // span indices below to be valid.
        val start = text.indexOf("*")
        val end = text.indexOf("*", start + 1)
        val noAst = text.replace("*", "")
        val spannable = SpannableString(noAst)
        // Uses end - 1 because removing the first asterisk shifts the later characters left by
        // one. For "a *bold* b", start is 2 and end is 7, and the span from 2 to 6 in "a bold b"
        // covers exactly "bold".
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, end - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        this.view!!.findViewById<JoynTextView>(R.id.cardInfoDescription).text = spannable
    }

    override fun onStart() {
        super.onStart()
        model.manualMembership.run {
            view!!.findViewById<TitleTextHolderView>(R.id.manualPartnerProviderTextHolderView)
                .setContent(model.tempIssuer)
            MembershipNumber?.let {
                view!!.findViewById<TitleTextHolderView>(R.id.membershipNumberTextHolderView)
                    .setContent(it)
            }
            view!!.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView)
                .setContent(Barcode)
            // ValidTo is stored as a string and is reformatted for display only when it is
            // present.
            if (ValidTo != null) {
                view!!.findViewById<ButtonHolderView>(R.id.dateButtonHolderView)
                    .setContent(parseDateToShortDisplayFormat(ValidTo ?: ""))
            }
            // Snapshot of the loaded values. hasUserMadeChanges compares later edits against it,
            // so it must be taken after the fields are shown and before any watcher changes the
            // model, and only on the first start: a later start (back from the scanner) would take
            // in the unsaved edits.
            if (initialManualMap.isEmpty()) populateMap(initialManualMap, this)
        }
        view!!.findViewById<TitleTextHolderView>(R.id.manualPartnerProviderTextHolderView)
            .addTextWatcher(
                ValidationHandler.TextHolderWatcherRange(
                    view!!.findViewById(R.id.manualPartnerProviderTextHolderView),
                    context!!
                )
            )

        // Runs alongside the range validator added just above and reads that field's error state
        // to decide whether saving is allowed.
        view!!.findViewById<TitleTextHolderView>(R.id.manualPartnerProviderTextHolderView)
            .addTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // issuerName
                    if (view!!.findViewById<TitleTextHolderView>(R.id.manualPartnerProviderTextHolderView)
                            .hasError()
                    ) {
                        // The name reaches the model on both branches; the branches differ only in
                        // the save button state and isSaveAllowed.
                        model.setIssuerName(s.toString())
                        if (s.isEmpty()) {
                            view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled =
                                false
                            isSaveAllowed = false
                        } else {
                            view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = true
                            isSaveAllowed = true
                        }
                    } else {
                        view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = true
                        isSaveAllowed = true
                        model.setIssuerName(s.toString())
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // leave empty
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // leave empty
                }
            })

        view!!.findViewById<ButtonHolderView>(R.id.dateButtonHolderView)
            .setClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Loads the last picked date into the field calendar; showDatePicker itself
                    // takes its starting date from the stored ValidTo.
                    model.selectedDate?.let { calendar.time = it }
                    showDatePicker()
                }
            })

        view!!.findViewById<TitleTextHolderView>(R.id.membershipNumberTextHolderView)
            .addTextWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    view!!.findViewById<TitleTextHolderView>(R.id.membershipNumberTextHolderView)
                        .addTextWatcher(
                            ValidationHandler.TextHolderWatcherMaxLength(
                                view!!.findViewById(R.id.membershipNumberTextHolderView),
                                context!!,
                                null
                            )
                        )
                    // With an invalid number, the model keeps its previous value because
                    // setMemberNumber runs only in the valid branch. Save is disabled here, but
                    // isSaveAllowed is left unchanged.
                    if (view!!.findViewById<TitleTextHolderView>(R.id.membershipNumberTextHolderView).error.isNotBlank()) {
                        view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = false
                        Toast.makeText(
                            context,
                            resources.getString(R.string.validation_error),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = true
                        model.setMemberNumber(s.toString())
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    // leave empty
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // leave empty
                }
            })

        view!!.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView)
            .setClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Passes the scanner the current field text, the barcode value and the barcode
                    // type, under the BARCODE_SCAN request code.
                    startActivityForResult(
                        ScannerActivity.create(
                            context!!,
                            view!!.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView).getContent(),
                            model.barcode.value,
                            model.barcodeType.value
                        ), ScannerActivity.BARCODE_SCAN
                    )
                }
            })
    }

    override fun isRegistration(): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // hasUserMadeChanges runs first and may open the dialog itself; this branch
                // navigates back only when nothing changed and saving is allowed. Other items go
                // to the base class, but true is returned for every item.
                if (!hasUserMadeChanges() && isSaveAllowed)
                    activity?.onBackPressed()
            }
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    fun hasUserMadeChanges(): Boolean {
        // Copies the values the model holds now, including scanned barcode values and watcher
        // edits, for comparison with the first-start copy.
        populateMap(endManualMap, model.manualMembership)
        if (compareMaps(initialManualMap, endManualMap)) {
            return false
        } else if (isSaveAllowed) {
            // Reached only when the values differ and saving is allowed. In both of the other
            // cases the method returns true, so the Up handler does not navigate.
            AlertDialog.Builder(context)
                .setMessage(R.string.unsaved_changes_dialog)
                .setPositiveButton(R.string.unsaved_changes_save, { _, _ ->
                    if (validateForm()) {
                        // The save button stays disabled until a callback re-enables it.
                        view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = false
                        // The save runs only if validateForm passes. On success the button is
                        // re-enabled, a toast is shown, the screen is popped and the shared model
                        // is refreshed. On failure only the button is re-enabled.
                        activity?.let {
                            model.saveCard(
                                it, Consumer {
                                    view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled =
                                        true
                                    activity?.let {
                                        Toast.makeText(
                                            it,
                                            it.resources.getString(R.string.Generic_updated),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        it.supportFragmentManager.popBackStack()
                                        model.refresh()
                                    }
                                }, Consumer {
                                    // The model has shown the error; the save can be tried again.
                                    view?.findViewById<MaterialButton>(R.id.btnSave)?.isEnabled = true
                                }
                            )
                        }
                    }

                })
                .setNegativeButton(R.string.unsaved_changes_discard, { _, _ ->
                    reloadCard()
                })
                .setCancelable(true)
                .show()
            return true
        }
        return true
    }


    private fun reloadCard() {
        // Leaves the screen first, then refreshes the local data and the activity-scoped model
        // that other fragments share.
        fragmentManager?.popBackStack()
        DataManager.refreshLocalData()
        model.refresh()
    }

    private fun compareMaps(
        initialMap: MutableMap<String, Any?>,
        endMap: MutableMap<String, Any?>
    ): Boolean {
        // Walks initialMap alone, so keys that exist only in endMap are never checked; a missing
        // key reads as null.
        for (entry in initialMap) {
            val newEntry = endMap[entry.key]
            // Counts a value that was null at load time and is now an empty string as unchanged.
            // For example, a membership number that was null and was typed in and then cleared to
            // "" is not a change.
            if ((entry.value == null) && (newEntry == "")) {
                continue
            }
            if (entry.value == newEntry) {
                continue
            } else {
                return false
            }
        }
        return true
    }

    private fun populateMap(map: HashMap<String, Any?>, manualMembership: ManualMembership) {
        map["Issuer"] = manualMembership.Issuer
        // Barcode and type come from the model's LiveData rather than from manualMembership, so a
        // new scan shows up as a change.
        map["Barcode"] = model.barcode.value
        map["BarcodeType"] = model.barcodeType.value
        map["ManualMembershipGuid"] = manualMembership.ManualMembershipGuid
        map["MembershipNumber"] = manualMembership.MembershipNumber
        map["ValidTo"] = manualMembership.ValidTo

    }

    private fun showDatePicker() {
        val today = Calendar.getInstance()
        val date = Calendar.getInstance()
        // Starts the picker at the stored expiry when there is one, and otherwise at today.
        if (model.manualMembership.ValidTo != null) {
            date.time = parseDateToDisplayDate(model.manualMembership.ValidTo ?: "")
        }
        // The day spinner is hidden, so only the month and year are chosen; dates before today
        // cannot be picked.
        SpinnerDatePickerDialogBuilder()
            .context(context)
            .callback(object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(picker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    val cal = Calendar.getInstance()
                    cal.set(year, monthOfYear, dayOfMonth)
                    //just sure day is set at really last day of month.
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
                    // Stores the new date in the model and shows it in the short display format.
                    model.selectedDate = cal.time
                    view!!.findViewById<ButtonHolderView>(
                        R.id.dateButtonHolderView
                    ).setContent(parseDateObjectToStringDisplayFormatShort(cal.time))
                }
            })
            .showDaySpinner(false)
            .spinnerTheme(R.style.NumberPickerStyle)
            .minDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE))
            .defaultDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE))
            .build()
            .show()
    }
}
