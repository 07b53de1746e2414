package com.dallaren.joyn.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.dallaren.joyn.viewmodel.OptionList

/**
 * Shows the options of a bound OptionList in the list's own row layout, a checkable text row. A
 * tap toggles the option in the list, which writes the field's value.
 */
class CheckBoxListAdapter(private val options: OptionList) : RecyclerView.Adapter<CheckBoxListAdapter.OptionHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        OptionHolder(LayoutInflater.from(parent.context).inflate(options.resource, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        holder.row.text = options[position].label
        holder.row.isChecked = options.isChecked(position)
        holder.row.isEnabled = options.isEnabled()
        holder.row.setOnClickListener {
            options.toggle(holder.adapterPosition)
            // A single choice also unchecks the row that was checked before.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = options.size

    class OptionHolder(val row: CheckedTextView) : RecyclerView.ViewHolder(row)
}
