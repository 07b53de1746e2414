/*
 * Callbacks a host implements to learn what the feedback dialog's user picked.
 */
package com.dallaren.joyn.ui.support

interface DialogEventListener {
    fun onPositiveFeedbackSelected()
    fun onNegativeFeedbackSelected()
    fun onDismiss()
}
