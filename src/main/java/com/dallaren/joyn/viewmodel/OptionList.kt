/*
 * Base for option lists that display a Field's options. bind stores the field and its options
 * before calling the subclass hook, so every other member needs bind to have run. Subclasses
 * decide checked state and toggling by reading and writing the field's value string.
 */
package com.dallaren.joyn.viewmodel

import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.data.model.Option

abstract class OptionList(val resource: Int) {
    lateinit var options: List<Option>
    private lateinit var _field: Field
    val size: Int
        get() {
            return options.size
        }

    abstract fun isChecked(index: Int): Boolean
    protected var value: String?
        get() = _field.value
        set(value)  {
            _field.value = value
        }
    operator fun get(index: Int): Option {
        return  options[index]
    }
    abstract fun toggle(index: Int)
    fun bind(item: Field) {
        // The field's options must be non-null here.
        this.options = item.options!!
        this._field = item
        bindImpl(item)
    }
    protected abstract fun bindImpl(item: Field)
    fun isEnabled(): Boolean {
        return this._field.isEditable
    }

}
