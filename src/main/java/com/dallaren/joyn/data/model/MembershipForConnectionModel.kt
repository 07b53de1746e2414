/*
 * Carries a partner's connection details between Android components as a Parcelable that
 * @Parcelize generates.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import java.util.UUID
import kotlinx.android.parcel.Parcelize

@Parcelize
data class MembershipForConnectionModel(
    val Id: Int,
    val PartnerGuid: UUID,
    val Name: String,
    val LogoUrl: String,
    val FieldsRequired: List<Field>,
    val MemberId: UUID
): Parcelable {
}
