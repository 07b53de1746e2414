/*
 * Shows a form for adding a membership by hand: issuer, member number, an optional barcode and an
 * expiration month. onViewCreated wires the rows. The barcode row opens ScannerActivity and
 * reflects model.barcode, and the date row opens a month-and-year picker. The submit button checks
 * the issuer and member number fields before calling submit(). makeApiRequest reads the field
 * contents, fullSelectedDate and the model's barcode type, sends a ManualMembership and returns
 * the new membership's Id.
 */
package com.dallaren.joyn.ui.membership

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.ui.barcode.ScannerActivity
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.parseDateObjectToStringBackEndFormat
import com.dallaren.joyn.utils.parseDateObjectToStringDisplayFormatShort
import com.dallaren.joyn.utils.ValidationHandler
import com.dallaren.joyn.views.ButtonHolderView
import com.dallaren.joyn.views.TitleTextHolderView
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder

import io.reactivex.Single

import java.util.Calendar
import java.util.UUID

class AddCustomMembershipFragment: BaseAddMembershipFragment(R.layout.add_manual_membership) {

    override fun getTitle(): String =
            getString(R.string.Add_partner_manually_page_title_text)

    /**
     * Stops a second date dialog from opening. It is set when a dialog opens and cleared both when
     * a date is picked and when the dialog is dismissed.
     */
    private var datePickerVisible = false
    /**
     * Holds the expiration date in back-end format for makeApiRequest. It stays empty until the
     * user picks a date, and is sent as is.
     */
    private var fullSelectedDate = ""

    override fun isManualSubmition(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The scanner receives the row's current text plus the model's barcode and type, and
        // returns under the ScannerActivity.BARCODE_SCAN request code.
        requireView().findViewById<ButtonHolderView>(R.id.txtBarcodeNumber)?.setClickListener({
            startActivityForResult(context?.let {
                ScannerActivity.create(it,
                requireView().findViewById<ButtonHolderView>(R.id.txtBarcodeNumber).getContent(),
                model.barcode.value, model.barcodeType.value) }, ScannerActivity.BARCODE_SCAN)
        })
        // Copies each barcode value into the row, passing null when the barcode itself is null.
        model.barcode.observe(this, Observer {
            requireView().findViewById<ButtonHolderView>(R.id.txtBarcodeNumber)?.setContent(it?.Value)
        })
        requireView().findViewById<ButtonHolderView>(R.id.txtExpirationDate)
                .setRightDrawable(R.drawable.ic_triangle)
        requireView().findViewById<ButtonHolderView>(R.id.txtBarcodeNumber)
                .setRightDrawable(R.drawable.ic_barcode)
        requireView().findViewById<ButtonHolderView>(R.id.txtBarcodeNumber).setHint()
        requireView().findViewById<ButtonHolderView>(R.id.txtExpirationDate)?.setClickListener({
            showDatePicker()
        })
        // The asterisk marks the issuer as required, which the blank check at submit enforces.
        requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer)
                .setTitle(resources.getString(R.string.Add_manual_partner_provider_label) + " *")
        // Both watchers are attached only when a context is present, so the fields go unwatched
        // without one.
        context?.let {
            requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer).addTextWatcher(ValidationHandler.TextHolderWatcherRange(requireView()
                    .findViewById<TitleTextHolderView>(R.id.txtIssuer), it))
        }
        context?.let {
            requireView().findViewById<TitleTextHolderView>(R.id.txtMemberNumber).addTextWatcher(ValidationHandler.TextHolderWatcherMaxLength(requireView()
                    .findViewById<TitleTextHolderView>(R.id.txtMemberNumber), it, null))
        }
        btnSubmit.setOnClickListener {
            // A blank issuer gets the required error here, on submit, even if the field was never
            // edited.
            if (requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer).getContent().isBlank()){
                requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer).setError(resources
                        .getString(R.string.Native_forms_validation_required))
            }

            // Submission needs both fields free of errors and a non-blank issuer. The direct
            // isBlank test blocks a blank issuer even if setError does not make hasError true. Any
            // failure shows the toast instead.
            if (!requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer).hasError() &&
                    !requireView().findViewById<TitleTextHolderView>(R.id.txtMemberNumber).hasError() &&
                    !requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer).getContent().isBlank()){
                submit()
            } else
                Toast.makeText(context, resources.getString(R.string.validation_error),
                        Toast.LENGTH_SHORT).show()
        }

        btnSubmit.visibility = View.VISIBLE
    }

    private fun showDatePicker() {
        // The current date becomes minDate, so the picker cannot choose an earlier day.
        val instance = Calendar.getInstance()

        if (!datePickerVisible) {
            datePickerVisible = true

            SpinnerDatePickerDialogBuilder()
                    .context(context)
                    .callback { _, year, monthOfYear, dayOfMonth ->
                        val newDate = Calendar.getInstance()
                        // monthOfYear is zero-based, as Calendar.set expects. The next step moves
                        // the day to the month's last day, so picking a 30-day month gives day 30
                        // whatever day was current.
                        newDate.set(year, monthOfYear, dayOfMonth)
                        // the expiration date is the last day of the chosen month
                        newDate.set(Calendar.DAY_OF_MONTH,
                                newDate.getActualMaximum(Calendar.DAY_OF_MONTH))
                        requireView().findViewById<ButtonHolderView>(R.id.txtExpirationDate)
                                .setContent(parseDateObjectToStringDisplayFormatShort(newDate.time))
                        // The !! throws if the formatter returns null for this date.
                        fullSelectedDate = parseDateObjectToStringBackEndFormat(newDate.time)!!
                        datePickerVisible = false
                    }
                    .showDaySpinner(false)
                    .spinnerTheme(R.style.NumberPickerStyle)
                    .minDate(instance.get(Calendar.YEAR),
                            instance.get(Calendar.MONTH),
                            instance.get(Calendar.DAY_OF_MONTH))
                    .build()
                    .apply { setOnDismissListener { datePickerVisible = false } }
                    .show()
        }
    }

    /**
     * Only the issuer is checked here. isNullOrEmpty lets a whitespace-only issuer pass, unlike
     * the isBlank check on the submit button.
     */
    override fun validateForm(): Boolean =
        !requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer)?.getContent().isNullOrEmpty()

    /**
     * Logs the issuer to analytics and then posts a ManualMembership with a fresh random UUID. The
     * barcode type is null when the model has no barcode, and the date is empty when none was
     * picked.
     */
    override fun makeApiRequest(withFields: Boolean): Single<UUID> {
        Analytics.log("add_other_membership", null, requireView()
                .findViewById<TitleTextHolderView>(R.id.txtIssuer).getContent(), null)
        return api.addManualMembership(ManualMembership(UUID.randomUUID(),
                requireView().findViewById<TitleTextHolderView>(R.id.txtIssuer).getContent(),
                requireView().findViewById<TitleTextHolderView>(R.id.txtMemberNumber).getContent(),
                requireView().findViewById<ButtonHolderView>(R.id.txtBarcodeNumber).getContent(),
                model.barcode.value?.Type, fullSelectedDate))
                .map { membership -> membership.Id }
    }
}
