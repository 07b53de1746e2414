/*
 * Tracks one checked row index for a single-choice field, found on bind by matching the field
 * value and written back as that option's value on toggle.
 */
package com.dallaren.joyn.viewmodel

import com.dallaren.joyn.data.model.Field

class SelectSingleList : OptionList(android.R.layout.simple_list_item_single_choice) {

    var checked: Int = -1
    private var defaultRadioSelected  = false

    override fun bindImpl(item: Field) {
        // Gives -1 when no option matches, including a null value unless some option's value is
        // also null.
        checked = item.options!!.indexOfFirst { option -> option.value == item.value }
    }

    override fun isChecked(index: Int): Boolean {
        // With nothing selected, the first queried row is shown as checked once
        return if (checked == -1 && !defaultRadioSelected) {
            defaultRadioSelected = true
            return true
        } else index == checked
    }

    override fun toggle(index: Int) {
        checked = index
        value = options[checked].value
    }
}
