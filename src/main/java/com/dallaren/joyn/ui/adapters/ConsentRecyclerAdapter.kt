/*
 * Shows consent items as a list of checkboxes and writes each change back to the owning fragment.
 * setConsents(list) replaces the items and redraws. Each row binds one Consents: it shows the
 * text, with an asterisk when the consent is required, and reads the stored string value as
 * checked or unchecked. A click toggles the box and enables submit. Only when the value actually
 * changes is the new "true"/"false" string stored on the item and passed to
 * fragment.updateFieldAndConsent.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Consents
import com.dallaren.joyn.ui.common.CustomFieldsFragment

class ConsentRecyclerAdapter(
    private val fragment: CustomFieldsFragment<*>,
    enabled: Boolean,
    val isRegistration: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var enabled: Boolean = enabled
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    private var mItems = listOf<Consents>()


    abstract class FormItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView? = view.findViewById(R.id.heading)
        val error: TextView? = view.findViewById(R.id.error)
        lateinit var consentItem: Consents

        open fun bind(consents: Consents) {
            consentItem = consents
            heading?.text = displayName(consents)
            error?.visibility = View.GONE
            error?.tag = consentItem
        }

        fun displayName(consents: Consents): String {
            return when {
                // Required consents get " *" appended, so text "Newsletter" is shown as
                // "Newsletter *".
                consents.isRequired -> "${consents.text} *"
                else -> "${consents.text}"
            }

        }
    }

    inner class FormItemCheckboxHolder(view: View) : FormItemHolder(view) {

        val checkbox: CheckedTextView = view.findViewById<CheckedTextView>(R.id.checkbox).apply {
            setOnClickListener {
                // Disabled boxes ignore clicks, so a non-editable consent keeps its value outside
                // registration.
                if (!isEnabled) {
                    return@setOnClickListener
                }
                toggle()
                fragment.toggleSubmit(true)
                // The stored value is the Boolean's string form, "true" or "false", which bind
                // later reads back as checked or unchecked.
                val checkedString = isChecked.toString()
                setConsents(consentItem, checkedString)
            }
        }

        override fun bind(consent: Consents) {
            super.bind(consent)
            checkbox.text = displayName(consentItem)

            // Any non-empty value other than "false" (case-insensitive) counts as checked
            val value = consentItem.value
            val checked = !value.isNullOrEmpty() && value.toLowerCase() != "false"
            checkbox.isChecked = checked

            // During registration every box is enabled. Otherwise isEditable decides, and binding
            // any editable row also enables submit.
            if (isRegistration) {
                checkbox.isEnabled = true
            } else {
                checkbox.isEnabled =
                    consentItem.isEditable
                if (consentItem.isEditable)
                    fragment.toggleSubmit(true)
            }
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FormItemHolder).bind(mItems[position])

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.form_item_checkbox, parent, false)
        return FormItemCheckboxHolder(view)
    }

    private fun setConsents(consent: Consents, valueNew: String): Boolean {
        val valueOld = consent.value

        // If the value is unchanged, for example old "true" and new "true", the method returns
        // false and the fragment is not called.
        if (valueOld == valueNew)
            return false

        consent.value = valueNew
        fragment.updateFieldAndConsent(null, consent)
        return true
    }

    fun setConsents(items: List<Consents>?) {
        // A null list is ignored and the current items stay shown.
        if (items == null) return
        this.mItems = items
        notifyDataSetChanged()
    }
}
