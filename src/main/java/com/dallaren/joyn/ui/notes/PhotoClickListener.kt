/*
 * Callback that receives a clicked view and its integer position.
 */
package com.dallaren.joyn.ui.notes

import android.view.View

interface PhotoClickListener {
    fun onItemClick(view: View, position: Int)
}
