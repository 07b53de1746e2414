/*
 * A callback with one method and no arguments, for reporting a failure.
 */
package com.dallaren.joyn.viewmodel

interface OnFailureListener {
    fun onFail()
}
