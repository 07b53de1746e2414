/*
 * Shows each RadioButtonItem as a switch. Every toggle is written back into the item's checked
 * flag, and the position and new state are passed to onItemChanged.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dallaren.joyn.R

class RadioButtonsRecyclerAdapter(private val items: List<RadioButtonItem>, private val onItemChanged: (position: Int, nextState: Boolean) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return RadioButtonViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.list_radio_button_item, parent, false)
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        viewHolder as RadioButtonViewHolder

        viewHolder.radio.text = item.title
        // a recycled holder still carries the listener of its previous item
        viewHolder.radio.setOnCheckedChangeListener(null)
        // Restoring the state while no listener is set keeps binding from reporting a change.
        viewHolder.radio.isChecked = item.checked
        viewHolder.radio.setOnCheckedChangeListener { _, isChecked ->
            item.checked = isChecked
            // The position is the one captured at bind time. The item is already updated, so the
            // callback and the item agree on the new state.
            onItemChanged(position, item.checked)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class RadioButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var radio: SwitchCompat = view.findViewById(R.id.radio)
    }
}
