/*
 * Edits a manually entered membership card (issuer name, member number, expiry month and barcode)
 * through the same activity-scoped ViewModel factory as the other partner settings screen.
 * onViewCreated attaches listeners that push each edit to the model. onActivityCreated runs
 * afterwards, prefills the fields from model.manualMembership and builds the date picker. Because
 * the prefill calls setText after the watchers exist, the stored values are also forwarded to the
 * model once. Scanned barcodes arrive through model.barcode.
 */
package com.dallaren.joyn.ui.partner

import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.utils.backendDateFormat
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.BasePartnerSettingsViewModel
import com.dallaren.joyn.viewmodel.PartnerSettingsManualViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PartnerSettingsManualFragment : BasePartnerSettingsFragment<PartnerSettingsManualViewModel>(R.layout.partner_settings_fragment_manual) {

    /**
     * Created in onActivityCreated; the expiry field's touch listener reads it, so a touch before
     * then would make the lateinit access throw.
     */
    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * Starts at the current time and is overwritten with model.selectedDate before each opening,
     * so it sets the picker's starting date.
     */
    private val calendar = Calendar.getInstance()

    override fun attachModel(): PartnerSettingsManualViewModel {
        return ViewModelProviders.of(activity!!, BasePartnerSettingsViewModel.factory(activity!!, arguments!!.getParcelable(Intent.EXTRA_STREAM))).get(BasePartnerSettingsViewModel::class.java) as PartnerSettingsManualViewModel
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        model.manualMembership.let { manualMembership ->
            view!!.findViewById<AppCompatEditText>(R.id.txtName).setText(manualMembership.Issuer)
            view!!.findViewById<AppCompatEditText>(R.id.txtMemberNumber).setText(manualMembership.MembershipNumber)
            view!!.findViewById<AppCompatButton>(R.id.txtBarcodeNumber).text = manualMembership.Barcode
            // The date is parsed with backendDateFormat and shown as MM-yyyy, so the ninth month
            // shows as 09, a hyphen and the four-digit year, and the day is dropped.
            manualMembership.ValidTo?.let {
                val dateFormatter = SimpleDateFormat("MM-yyyy", Locale.getDefault())
                view!!.findViewById<AppCompatEditText>(R.id.txtExpireDate).setText(dateFormatter.format(backendDateFormat.parse(it)))
            }
        }

        // A null barcode or null Value sets null text, which TextView shows as empty.
        model.barcode.observe(viewLifecycleOwner, Observer { barcode ->
            view!!.findViewById<AppCompatButton>(R.id.txtBarcodeNumber)?.text = barcode?.Value
        })

        val dateFormatter = SimpleDateFormat("MM-yyyy", Locale.getDefault())
        datePickerDialog = DatePickerDialog(activity, R.style.DatePicker,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val newDate = Calendar.getInstance()
                    // monthOfYear is zero-based like Calendar.MONTH, so it passes through
                    // unchanged; the chosen day is kept in selectedDate even though the field
                    // shows only month and year.
                    newDate.set(year, monthOfYear, dayOfMonth)
                    model.selectedDate = newDate.time
                    view!!.findViewById<AppCompatEditText>(R.id.txtExpireDate).setText(dateFormatter.format(newDate.time))
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<AppCompatEditText>(R.id.txtName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                model.setIssuerName(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        // Touch listeners receive down, move and up events, so the isShowing check keeps one
        // gesture from reopening the dialog; returning false lets the field still handle the
        // touch.
        this.view!!.findViewById<AppCompatEditText>(R.id.txtExpireDate).setOnTouchListener { _, _ ->
            if (datePickerDialog.isShowing) return@setOnTouchListener false
            // Without a selectedDate the picker reopens on whatever date calendar last held.
            model.selectedDate?.let { calendar.time = it }
            datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePickerDialog.show()
            false
        }
        this.view!!.findViewById<AppCompatEditText>(R.id.txtMemberNumber).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                model.setMemberNumber(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        // Passes the barcode stored on manualMembership rather than the last scanned value, with
        // null replaced so the call always gets a non-null String.
        this.view!!.findViewById<AppCompatButton>(R.id.txtBarcodeNumber).setOnClickListener {
            // The scanner result comes back under request code ScannerActivity.BARCODE_SCAN.
            startBarcodeScanner(model.manualMembership.Barcode ?: "")
        }
    }

    companion object {
        fun newInstance(card: NewCard) = PartnerSettingsManualFragment().withArgs(Intent.EXTRA_STREAM to card)
    }
}
