/*
 * Lets the user add a membership by hand: issuer, member number, barcode and expiry date are read
 * from the layout and sent to api as a ManualMembership, and the result becomes the new Id. The
 * barcode button starts the scanner, and model.barcode sends each scan result back to the button.
 * The expiry date is set through a date picker limited to today through ten years ahead, written
 * as dd/MM/yy text and parsed back when the form is submitted.
 */
package com.dallaren.joyn.ui.membership

import android.app.DatePickerDialog
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatEditText
import android.view.View

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.parseDateObjectToStringBackEndFormat

import io.reactivex.Single

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

class AddManualMembershipFragment : BaseAddMembershipFragment(R.layout.add_manual_membership) {

    /**
     * This formatter both writes the picked date and parses it back, so the two directions always
     * use the same pattern.
     */
    private val dateFormatter = SimpleDateFormat("dd/MM/yy", Locale.getDefault())

    /**
     * Returns null when the field text does not match dd/MM/yy, such as when no date was picked;
     * that null goes on to parseDateObjectToStringBackEndFormat.
     */
    private fun getParsedDate(): Date? {
        try {
            return dateFormatter.parse(getView()!!.findViewById<AppCompatEditText>(R.id.txtExpirationDate)!!.text.toString())
        } catch (ex: ParseException) {
            ex.printStackTrace()
            return null
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Passes the text currently on the button to the scanner.
        getView()!!.findViewById<AppCompatButton>(R.id.txtBarcodeNumber)?.run {
            setOnClickListener { startBarcodeScanner(text.toString()) }
        }

        model.let { model ->
            model.barcode.observe(this, Observer {
                getView()!!.findViewById<AppCompatButton>(R.id.txtBarcodeNumber)?.run {
                    text = it?.Value
                }
            })
        }

        // Read once here, so the dialog always opens on the day the view was created, not on the
        // last picked date.
        val myCalendar = Calendar.getInstance()

        getView()!!.findViewById<AppCompatEditText>(R.id.txtExpirationDate)?.run {
            setOnClickListener { v ->
                val datePickerDialog = DatePickerDialog(v.context, R.style.DatePicker, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val mCalendar = Calendar.getInstance()
                    // monthOfYear is zero-based like Calendar, so it passes straight through;
                    // month index 2 is March.
                    mCalendar.set(year, monthOfYear, dayOfMonth)
                    getView()!!.findViewById<AppCompatEditText>(R.id.txtExpirationDate)!!.setText(dateFormatter.format(mCalendar.time))
                }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH))
                val calendarMaxDate = Calendar.getInstance()
                calendarMaxDate.time = Date()
                calendarMaxDate.add(Calendar.YEAR, 10)
                // The minimum is one second in the past so that today can still be picked.
                datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
                datePickerDialog.datePicker.maxDate = calendarMaxDate.timeInMillis
                datePickerDialog.show()
            }
        }
    }

    override fun isManualSubmition() = true

    override fun getTitle(): String {
        return getString(R.string.Add_partner_manually_page_title_text)
    }

    /**
     * Only the issuer is required; the other fields may be empty.
     */
    override fun validateForm() =
            !getView()!!.findViewById<AppCompatEditText>(R.id.txtIssuer)?.text.isNullOrEmpty()

    override fun makeApiRequest(withFields: Boolean): Single<UUID> {
        val txtIssuer = getView()!!.findViewById<AppCompatEditText>(R.id.txtIssuer)!!.text.toString()
        Analytics.log("add_other_membership", null, txtIssuer, null)
        // BarcodeType comes from the last scan, while Barcode is the button text, so with no scan
        // the type is null.
        val barcode = model.barcode.value

        // Each call makes a new random GUID, so resubmitting creates a separate entry.
        return api.addManualMembership(ManualMembership(
                ManualMembershipGuid = UUID.randomUUID(),
                Issuer = getView()!!.findViewById<AppCompatEditText>(R.id.txtIssuer)!!.text.toString(),
                MembershipNumber = getView()!!.findViewById<AppCompatEditText>(R.id.txtMemberNumber)!!.text.toString(),
                Barcode = getView()!!.findViewById<AppCompatButton>(R.id.txtBarcodeNumber)!!.text.toString(),
                BarcodeType = barcode?.Type,
                ValidTo = parseDateObjectToStringBackEndFormat(getParsedDate())
        ))
                .map { it.Id }
    }
}
