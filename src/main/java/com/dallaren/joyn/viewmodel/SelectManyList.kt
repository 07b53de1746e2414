/*
 * Keeps a multi-choice field's selection as option values joined by commas, unpacks it on bind
 * into per-row checked flags, and rebuilds the joined string after each toggle.
 */
package com.dallaren.joyn.viewmodel

import android.util.SparseBooleanArray

import com.dallaren.joyn.data.model.Field

class SelectManyList : OptionList(android.R.layout.simple_list_item_multiple_choice) {

    private lateinit var checkArray: SparseBooleanArray

    override fun bindImpl(item: Field) {
        // A null value means nothing is selected; e.g. "a,c" over options a, b, c checks rows 0
        // and 2.
        val selectedSet: Set<String> = item.value?.split(separator)?.toSet() ?: emptySet()
        checkArray = SparseBooleanArray(selectedSet.size)

        item.options?.forEachIndexed { index, option ->
            checkArray.put(index, (selectedSet.contains(option.value)))
        }
    }

    override fun isChecked(index: Int): Boolean = checkArray.get(index)

    override fun toggle(index: Int) {
        this.checkArray.put(index, !checkArray.get(index))
        // Rebuilt in option order, so toggling row 1 in that example gives "a,b,c".
        value = (options.filterIndexed { i, _ -> checkArray.get(i) }
            .mapNotNull { it.value }
            .joinToString(separator = separator))
    }

    companion object {
        const val separator = ","
    }
}
