/*
 * Parcelable pair of nullable barcode type and value strings.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Barcode(
    val Type: String?,
    val Value: String?
) : Parcelable
