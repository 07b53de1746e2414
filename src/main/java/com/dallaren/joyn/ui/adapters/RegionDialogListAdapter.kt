/*
 * Lists countries in the platform's dialog row layout, one row per Country showing its Name. A
 * null country list gives an empty adapter, while a null activity throws at construction.
 */
package com.dallaren.joyn.ui.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.dallaren.joyn.data.model.Country

/**
 * The countries of the region dialog, one row with each country's name.
 */
class RegionDialogListAdapter(activity: Activity?, countries: List<Country>?) :
    ArrayAdapter<Country>(activity!!, android.R.layout.select_dialog_item, countries ?: emptyList()) {

    /**
     * Narrowed to non-null so that getView can read Name directly. A null item throws here.
     */
    override fun getItem(position: Int): Country = super.getItem(position)!!

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position).Name }
}
