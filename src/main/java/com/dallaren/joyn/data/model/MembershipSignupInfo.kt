/*
 * Immutable signup data in which every property is nullable and defaults to null, so callers can
 * pass any subset.
 */
package com.dallaren.joyn.data.model

import java.util.UUID

/**
 * The generated equals and hashCode compare FormFields by array reference, not by contents.
 */
data class MembershipSignupInfo (

    val Id: Int? = null,
    val PartnerGuid: UUID? = null,
    val HeaderImageUrl: String? = null,
    val Name: String? = null,
    val Description: String? = null,
    val FormFields: Array<Field>? = null,
    val AllowInAppRegistration: Boolean? = null,
    val AllowAutomaticConnection: Boolean? = null,
    val Status: StatusE? = null

    ) {

    /**
     * Constants S0 to S11 carry Int values 0 to 11.
     */
    enum class StatusE (val value: Int){
        S0(0),
        S1(1),
        S2(2),
        S3(3),
        S4(4),
        S5(5),
        S6(6),
        S7(7),
        S8(8),
        S9(9),
        S10(10),
        S11(11);
    }
}
