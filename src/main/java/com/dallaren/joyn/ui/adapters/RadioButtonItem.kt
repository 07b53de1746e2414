/*
 * Holds a switch row's label and its mutable on/off state.
 */
package com.dallaren.joyn.ui.adapters

data class RadioButtonItem(val title: String, var checked: Boolean)
