/*
 * Declares the title, error and title-focus calls shared by field holder views.
 */
package com.dallaren.joyn.views

interface HolderView {
    fun setTitle(title: String)
    fun setError(error: String?)
    fun requestFocusToTitle()
}
