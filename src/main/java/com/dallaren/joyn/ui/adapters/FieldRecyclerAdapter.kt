/*
 * Renders a list of Field objects as form rows in a RecyclerView and writes each row's edits back
 * into the same Field objects. Each field's inputType string picks a row type, and that type picks
 * a holder class. On each bind, the adapter first computes the field's effective editability and
 * then hands the field to the holder's bind. Every user edit goes through setField, which updates
 * the field's value and tells the fragment only when the value actually changed. Setting enabled
 * rebinds every visible row, so editability is recomputed for all of them.
 */
package com.dallaren.joyn.ui.adapters

import android.content.Context
import android.support.annotation.StringRes
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.TextView
import android.widget.Toast

import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.data.model.FieldInputType
import com.dallaren.joyn.data.model.LabelLokalise
import com.dallaren.joyn.data.model.Option
import com.dallaren.joyn.data.model.Validation
import com.dallaren.joyn.ui.common.CustomFieldsFragment
import com.dallaren.joyn.utils.backendDateFormat
import com.dallaren.joyn.utils.displayFormat
import com.dallaren.joyn.utils.displayFormatShort
import com.dallaren.joyn.utils.parseDateToBackEndFormat
import com.dallaren.joyn.utils.parseDateToDisplayDate
import com.dallaren.joyn.utils.parseDateToDisplayDateShort
import com.dallaren.joyn.utils.parseDateToDisplayFormat
import com.dallaren.joyn.utils.parseDateToShortDisplayFormat
import com.dallaren.joyn.viewmodel.OptionList
import com.dallaren.joyn.viewmodel.SelectManyList
import com.dallaren.joyn.viewmodel.SelectSingleList
import com.dallaren.joyn.views.BaseHolderView
import com.dallaren.joyn.views.ButtonHolderView
import com.dallaren.joyn.views.DropDownHolderView
import com.dallaren.joyn.views.TitleTextHolderView
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder

import java.text.ParseException
import java.util.Calendar
import java.util.IdentityHashMap
import java.util.regex.Pattern

import timber.log.Timber

/**
 * The fragment supplies the optional-label flag, the barcode scanner, toasts and the submit
 * toggle. It also receives updateFieldAndConsent whenever a value changes.
 */
class FieldRecyclerAdapter(val fragment: CustomFieldsFragment<*>, _enabled: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The list from setFields is stored as given, so the holders change the caller's Field objects
     * directly.
     */
    private var mItems: List<Field> = arrayListOf()
    // Each Field's own isEditable, kept from its first bind, since binding writes the combined flag.
    private val ownEditable = IdentityHashMap<Field, Boolean>()
    /**
     * The setter's notifyDataSetChanged makes onBindViewHolder rerun for the rows, which
     * recomputes isEditable from ownEditable and the new flag.
     */
    var enabled = _enabled
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemViewType(position: Int): Int {
        val inputType = mItems[position].inputType

        try {
            // Each enum constant's toString() is compared with the field's inputType, and the
            // matching ordinal becomes the view type; onCreateViewHolder turns it back with
            // values()[viewType]. For example, "EMAIL" maps to FieldInputType.EMAIL.ordinal. If
            // nothing matches, including a null inputType, first throws NoSuchElementException,
            // which is caught here.
            return FieldInputType.values().first { it.toString() == inputType }.ordinal
        } catch (ex: Throwable) {
        }
        // unknown input types fall back to the first view type
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // Because this when is an expression over the enum, it must cover every FieldInputType;
        // adding a constant requires a new branch here.
        val type: FieldInputType = FieldInputType.values()[viewType]
        return when (type) {
            FieldInputType.TEXT, FieldInputType.EMAIL, FieldInputType.NUMBER, FieldInputType.INT ->
                FormItemDefaultViewHolder(LayoutInflater.from(context).inflate(R.layout.form_item_textinput, parent, false), type, fragment.shouldShowOptionLabel())
            FieldInputType.DROPDOWN, FieldInputType.GENDER ->
                FormItemSpinnerHolder(LayoutInflater.from(context).inflate(R.layout.form_item_dropdown, parent, false), fragment.shouldShowOptionLabel())
            FieldInputType.BARCODE ->
                FormItemBarcodeHolder(context, parent, fragment.shouldShowOptionLabel())
            FieldInputType.DATEPICKER ->
                FormItemDateHolder(context, parent, fragment.shouldShowOptionLabel())
            FieldInputType.MONTHYEARPICKER ->
                FormItemShortDateHolder(context, parent, fragment.shouldShowOptionLabel())
            FieldInputType.CHECKBOX -> {
                FormItemCheckboxHolder(LayoutInflater.from(context).inflate(R.layout.form_item_checkbox, parent, false))
            }
            // Checkbox lists and radio groups use the same layout and holder and differ only in
            // the OptionList instance passed in.
            FieldInputType.CHECKBOXLIST ->
                FormItemRecyclerHolder(LayoutInflater.from(context).inflate(R.layout.form_item_list, parent, false), SelectManyList())
            FieldInputType.RADIO ->
                FormItemRecyclerHolder(LayoutInflater.from(context).inflate(R.layout.form_item_list, parent, false), SelectSingleList())
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Every holder built by onCreateViewHolder extends FormItemHolder, so this cast holds for
        // all view types.
        val holder = viewHolder as FormItemHolder
        val field = mItems[position]
        // The combined flag is written onto the shared Field from its own flag, so setting enabled
        // to true again makes an editable field editable again.
        field.isEditable = ownEditable.getOrPut(field) { field.isEditable } && enabled
        holder.bind(field)
    }

    override fun getItemCount(): Int {
        return mItems.size
    }


    /**
     * The result is true only when the value differs. A rebind that writes back the same value
     * therefore does not call updateFieldAndConsent again.
     */
    private fun setField(field: Field, value: String?): Boolean {
        if (field.value != value) {
            field.value = value
            fragment.updateFieldAndConsent(field, null);
            return true
        }
        return false
    }


    /**
     * A null list is ignored and the rows currently shown are kept.
     */
    fun setFields(fields: List<Field>?) {
        if (fields != null) {
            mItems = fields
            notifyDataSetChanged()
        }
    }

    /**
     * Stores the checkbox state in the field value as the strings "true" or "false".
     */
    inner class FormItemCheckboxHolder(view: View) : FormItemHolder(view) {
        val checkbox: CheckedTextView = view.findViewById(R.id.checkbox)

        init {
            // The click toggles the view explicitly and only while it is enabled, so read-only
            // rows ignore taps.
            checkbox.setOnClickListener {
                if (checkbox.isEnabled) {
                    checkbox.toggle()
                    setField(item, checkbox.isChecked.toString())
                }
            }
        }

        override fun bind(field: Field) {
            super.bind(field)
            checkbox.text = displayName(item)
            // The box is checked for any non-blank value other than "false": "true" or "1" check
            // it, while null, "" or "false" leave it unchecked.
            checkbox.isChecked = !item.value.isNullOrBlank() && item.value != "false"
            checkbox.isEnabled = field.isEditable
        }
    }

    /**
     * The option list is rebound to the current field on each bind, and a new CheckBoxListAdapter
     * is attached each time.
     */
    inner class FormItemRecyclerHolder<T : OptionList>(view: View, private val optionList: T) : FormItemHolder(view) {
        val recyclerView: RecyclerView = view.findViewById(R.id.input)

        override fun bind(field: Field) {
            super.bind(field)
            optionList.bind(item)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = CheckBoxListAdapter(optionList)
            recyclerView.isEnabled = field.isEditable
        }
    }

    /**
     * All row types share this base class. Its views are nullable because not every layout
     * contains a heading, error or holder view. item is set only in bind, so a listener that reads
     * item must not fire before the first bind.
     */
    abstract class FormItemHolder(val view: View, private val shouldShowOptionLabel: Boolean = false) : RecyclerView.ViewHolder(view) {
        val heading: TextView? = view.findViewById(R.id.heading)
        val error: TextView? = view.findViewById(R.id.error)
        val holderView: BaseHolderView? = view.findViewById(R.id.holder)
        lateinit var item: Field

        var fieldValidationParameters: List<Validation>? = null

        open fun bind(field: Field) {
            val editable = field.isEditable
            holderView?.setEditable(editable)
            item = field
            item.validationRules = field.validationRules
            if (holderView != null) {
                // The optional-field postfix is added only when the fragment asks for it and the
                // field is editable but not required.
                if (shouldShowOptionLabel && editable && !field.isRequired)
                    holderView.setTitle("${displayName(field)} ${holderView.context.getString(R.string.Add_partner_optional_field_labelpostfix)}")
                else
                    holderView.setTitle(displayName(field))
                // The field is stored as the view's tag so code holding only the view can find the
                // Field behind it.
                holderView.setTag(item)
            } else {
                heading?.text = displayName(field)
                // Layouts without a holder view use a separate error view, which is hidden on each
                // bind and tagged with the field.
                error?.let {
                    it.visibility = View.GONE
                    it.tag = item
                }
            }
        }

        /**
         * Builds the label with an asterisk only for fields that are both editable and required: a
         * required editable "Email" shows "Email *", while a read-only one shows "Email".
         */
        fun displayName(field: Field) = "${field.getLokaliseLabel(view.context)}${if (field.isEditable && field.isRequired) " *" else ""}"
    }

    inner class FormItemSpinnerHolder(view: View, shouldShowOptionLabel: Boolean) : FormItemHolder(view, shouldShowOptionLabel) {
        private val dropDownView: DropDownHolderView
        private var genderOptions: List<Option>

        init {
            // The dropdown layout must provide a DropDownHolderView as its holder, or this cast
            // fails when the holder is created.
            dropDownView = holderView as DropDownHolderView

            dropDownView.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Having no selection clears the field to an empty string rather than null.
                    setField(item, "")
                }

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    val selected = parent.selectedItem
                    // Adapter items may be Option objects or plain values, so the stored value is
                    // Option.value when available and toString() otherwise.
                    val value = if (selected is Option) selected.value else selected.toString()
                    dropDownView.setContent(value)
                    setField(item, value)
                }
            })

            val genderTitlesList = ArrayList<String>()
            val context = view.context
            genderTitlesList.add(LabelLokalise.getGenderNotSet(context))
            genderTitlesList.add(LabelLokalise.getGenderMale(context))
            genderTitlesList.add(LabelLokalise.getGenderFemale(context))

            // values paired by position with the localized titles above
            val genderOptionList = listOf("", "male", "female")
            genderOptions = genderTitlesList.mapIndexed { index, value -> Option(value, genderOptionList[index]) }
        }

        override fun bind(field: Field) {
            super.bind(field)
            dropDownView.setEditable(field.isEditable)

            val context = view.context
            // Fields with a null options list throw here, because this holder requires options.
            val list = LabelLokalise.get(context, field.options!!)
            dropDownView.setAdapter(ArrayAdapter<Option>(dropDownView.context, android.R.layout.simple_list_item_1, list))

            // indexOfFirst returns -1 when no option's value equals the field value, so an
            // unmatched or empty value leaves the spinner's default selection in place.
            val selectedIndex: Int? = list?.indexOfFirst { it.value == field.value }

            if (selectedIndex!! > -1)
                // If the selection listener fires with the value already stored, setField sees no
                // change and does not notify the fragment.
                dropDownView.setSelection(selectedIndex)

        }
    }

    /**
     * This is the shared base for date and barcode rows, all inflated from the same layout. Its
     * bind shows the raw value and removes the hint; the subclasses then override the display.
     */
    open inner class FormItemButtonHolder(context: Context, parent: ViewGroup, shouldShowOptionLabel: Boolean) : FormItemHolder(LayoutInflater.from(context).inflate(R.layout.form_item_barcodeinput, parent, false), shouldShowOptionLabel) {
        val buttonHolder = holderView as ButtonHolderView

        override fun bind(field: Field) {
            super.bind(field)
            buttonHolder.setEditable(field.isEditable)
            buttonHolder.setContent(item.value)
            buttonHolder.removeHint()

        }
    }

    inner class FormItemDateHolder(context: Context, parent: ViewGroup, shouldShowOptionLabel: Boolean) : FormItemButtonHolder(context, parent, shouldShowOptionLabel) {

        init {
            buttonHolder.setClickListener(View.OnClickListener {
                showDatePicker()

            })
        }

        /**
         * The picker opens on today's date, or on the parsed current value when there is one. If
         * parsing fails, a toast is shown and the dialog does not open.
         */
        private fun showDatePicker() {
            val shownDate = Calendar.getInstance()

            if (item.value != null)
                try {
                    shownDate.time = parseDateToDisplayDate(item.value ?: "")
                } catch (e: Exception) {
                    Toast.makeText(fragment.activity, R.string.Generic_error_body, Toast.LENGTH_LONG).show()
                    return
                }

            buttonHolder.setRightDrawable(R.drawable.ic_triangle)
            SpinnerDatePickerDialogBuilder()
                .context(view.context)
                .callback { _, year, monthOfYear, dayOfMonth ->
                    val pickedDate = Calendar.getInstance()
                    pickedDate.set(year, monthOfYear, dayOfMonth)
                    // The button shows the display format, while the field stores the backend
                    // format.
                    buttonHolder.setContent(displayFormat.format(pickedDate.time))

                    val backendDate = backendDateFormat.format(pickedDate.time)
                    setField(item, backendDate)
                }
                .defaultDate(shownDate.get(Calendar.YEAR), shownDate.get(Calendar.MONTH), shownDate.get(Calendar.DAY_OF_MONTH))
                .spinnerTheme(R.style.NumberPickerStyle)
                .build()
                .show()
        }

        override fun bind(field: Field) {
            super.bind(field)
            buttonHolder.setRightDrawable(R.drawable.ic_triangle)
            try {
                if (!item.value.isNullOrEmpty()) {
                    // Each bind rewrites a non-empty value into backend format by parsing it for
                    // display and formatting it back. When the value is already in that form,
                    // setField sees no change and does not notify the fragment.
                    buttonHolder.setContent(parseDateToDisplayFormat(item.value ?: ""))
                    buttonHolder.setEditable(field.isEditable)

                    setField(item, parseDateToBackEndFormat(parseDateToDisplayFormat(item.value ?: "")))
                }
            } catch (e: ParseException) {
                Timber.w(e)
            }
        }

    }

    inner class FormItemShortDateHolder(context: Context, parent: ViewGroup, shouldShowOptionLabel: Boolean) : FormItemButtonHolder(context, parent, shouldShowOptionLabel) {

        init {
            buttonHolder.setClickListener(View.OnClickListener {
                showDatePicker()
            })
        }

        /**
         * Works like the full date picker, but hides the day spinner and reads the current value
         * with the short parser.
         */
        private fun showDatePicker() {
            val shownDate = Calendar.getInstance()

            if (item.value != null)
                try {
                    shownDate.time = parseDateToDisplayDateShort(item.value ?: "")
                } catch (e: Exception) {
                    Toast.makeText(fragment.activity, R.string.Generic_error_body, Toast.LENGTH_LONG).show()
                    return
                }

            buttonHolder.setRightDrawable(R.drawable.ic_triangle)
            SpinnerDatePickerDialogBuilder()
                .context(view.context)
                .showDaySpinner(false)
                .callback { _, year, monthOfYear, dayOfMonth ->
                    val pickedDate = Calendar.getInstance()
                    // The picked day is replaced in the next step; for example, February in a leap
                    // year becomes day 29 and April becomes day 30.
                    pickedDate.set(year, monthOfYear, dayOfMonth)

                    // month/year picker: store the last day of the chosen month
                    pickedDate.set(
                        Calendar.DAY_OF_MONTH,
                        pickedDate.getActualMaximum(Calendar.DAY_OF_MONTH)
                    )

                    buttonHolder.setContent(displayFormatShort.format(pickedDate.time))
                    val backendDate = backendDateFormat.format(pickedDate.time)
                    setField(item, backendDate)
                }
                .defaultDate(shownDate.get(Calendar.YEAR), shownDate.get(Calendar.MONTH), shownDate.get(Calendar.DAY_OF_MONTH))
                .spinnerTheme(R.style.NumberPickerStyle)
                .build()
                .show()
        }

        override fun bind(field: Field) {
            super.bind(field)
            buttonHolder.setRightDrawable(R.drawable.ic_triangle)
            try {
                if (!item.value.isNullOrEmpty()) {
                    buttonHolder.setContent(parseDateToShortDisplayFormat(item.value ?: ""))
                    buttonHolder.setEditable(field.isEditable)

                    // The value is normalized through the same full-date parse and backend
                    // formatting as the full date row, even though the button shows the short
                    // format.
                    setField(item, parseDateToBackEndFormat(parseDateToDisplayFormat(item.value ?: "")))
                }
            } catch (e: ParseException) {
                Timber.w(e)
            }
        }

    }

    inner class FormItemBarcodeHolder(context: Context, parent: ViewGroup, shouldShowOptionLabel: Boolean) : FormItemButtonHolder(context, parent, shouldShowOptionLabel) {

        init {
            buttonHolder.setRightDrawable(R.drawable.ic_barcode)
            buttonHolder.setButtonId(R.id.buttonSmall)
            buttonHolder.setClickListener(View.OnClickListener {
                // The scanner starts from the current content. This holder does not write the
                // scanned result into the field.
                fragment.startBarcodeScanner(buttonHolder.getContent())
            })
        }

        override fun bind(field: Field) {
            super.bind(field)
            // The icon and hint are set again after the base bind, because the base bind removes
            // the hint.
            buttonHolder.setRightDrawable(R.drawable.ic_barcode)
            buttonHolder.setHint()
        }

    }

    inner class FormItemDefaultViewHolder(view: View, viewType: FieldInputType, shouldShowOptionLabel: Boolean) : FormItemHolder(view, shouldShowOptionLabel) {
        private val titleTextHolderView: TitleTextHolderView = holderView as TitleTextHolderView

        init {
            // Email rows get the email keyboard variation, INT and NUMBER rows get the numeric
            // keyboard, and all other types get plain text.
            val inputType = when (viewType) {
                FieldInputType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                FieldInputType.INT, FieldInputType.NUMBER -> InputType.TYPE_CLASS_NUMBER
                else -> InputType.TYPE_CLASS_TEXT

            }

            titleTextHolderView.setInputType(inputType)
            titleTextHolderView.addTextWatcher(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // Each keystroke enables submit and stores the text. Regex errors are
                    // rechecked only when focus is lost.
                    fragment.toggleSubmit(true)
                    setField(item, titleTextHolderView.getContent())
                }

            })

            // Validation runs only when the text field loses focus.
            titleTextHolderView.setOnFocusChangedListener(View.OnFocusChangeListener { v, hasFocus -> if (!hasFocus) validateBasedOnRegex() })
        }

        /**
         * Stores the content first. Each rule's regex must match the whole content through
         * matches(). An empty field skips the regex checks, and the first failing rule's message
         * is kept while an error is already shown. For example, a rule of \d+ rejects "12a" but
         * accepts "123".
         */
        private fun validateBasedOnRegex(): Unit {
            val content = titleTextHolderView.getContent()
            setField(item, content)

            if (item.validationRules != null) {
                var isValid = true

                for (rule in (item.validationRules!!)) {

                    val pattern = Pattern.compile(rule.regularExpression)

                    if (!pattern.matcher(content).matches() && content.isNotEmpty()) {
                        isValid = false
                        if (!titleTextHolderView.hasError())
                            titleTextHolderView.setError(rule.errorMessage)
                        fragment.showErrorToast()

                    } else
                        titleTextHolderView.setError(null)
                }
                // Submit is re-enabled or disabled here only when the field has validation rules.
                fragment.toggleSubmit(isValid)
            }

            // The required check runs independently of the regex rules, so a blank required field
            // shows the required message even if every rule passed.
            if (item.isRequired && content.isBlank())
                setError(R.string.Native_forms_validation_required)

        }

        private fun setError(@StringRes messageRes: Int) {
            // A resource id of 0 is ignored, and no error is set.
            if (messageRes != 0)
                titleTextHolderView.setError(JoynApp.appContext.resources.getString(messageRes))
        }

        override fun bind(field: Field) {
            super.bind(field)
            titleTextHolderView.setEditable(field.isEditable)
            val value = item.value
            // A null value is shown as an empty text box.
            if (value == null) titleTextHolderView.setContent("")
            else titleTextHolderView.setContent(value)

        }
    }
}
