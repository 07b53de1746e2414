/*
 * Result callback for data loads; onFail is optional and does nothing unless overridden.
 */
package com.dallaren.joyn.data

interface DataCallback<T> {
    fun onSuccess(data: T)
    fun onFail(errorMessage: String?){}
}
