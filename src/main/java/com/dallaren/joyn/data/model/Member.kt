package com.dallaren.joyn.data.model

import java.time.LocalDateTime
import java.util.UUID

/**
 * Every property is nullable and defaults to null, so a Member can hold any subset of fields, and
 * null means absent rather than false or zero. As a data class, equals and hashCode compare all
 * properties, including CustomProperties entries.
 */
data class Member(
    /** Unique id of the member */
    val MemberId: UUID? = null,

    /** Is the member active */
    val Active: Boolean? = null,

    /** Groupid, which the member belongs to */
    val GroupId: Int? = null,

    /** External id of the member */
    val ExternalId: String? = null,

    /** Msisdn */
    val Msisdn: String? = null,

    /** CountryCode */
    val CountryCode: String? = null,

    /** Firstname of the member */
    val FirstName: String? = null,

    /** Lastname of the member */
    val LastName: String? = null,

    /** Street address */
    val StreetAddress: String? = null,

    /** Zipcode */
    val ZipCode: String? = null,

    /** City */
    val City: String? = null,

    val Location: GeoLocation? = null,

    /** Birthdate */
    val BirthDate: LocalDateTime? = null,

    val Gender: GenderE? = null,

    /** Email of member */
    val Email: String? = null,

    val RegDateUtc: LocalDateTime? = null,

    val ModifiedByUserDateUtc: LocalDateTime? = null,

    /** Number of days since the member was registered */
    val DaysSinceRegistration: Int? = null,

    /** Number of minutes since the member was registered */
    val MinutesSinceRegistration: Int? = null,

    /** is the age of the member */
    val Age: Int? = null,

    /** Does this member have a birthday */
    val HasBirthDay: Boolean? = null,

    /** Has this member's information been modified by the user */
    val ModifiedByUser: Boolean? = null,

    /** CustomProperties */
    val CustomProperties: Map<String, Any>? = null,

    /** External member number */
    val ExternalMemberNumber: String? = null,

    /** When the external membership is set to expire */
    val ExternalExpiryDateUtc: LocalDateTime? = null
) {
    /**
     * Each constant carries an explicit integer code, separate from its ordinal.
     */
    enum class GenderE(val value: Int){
        /**
         * UNKNOWN is code 0 and is distinct from a null Gender.
         */
        UNKNOWN(0),
        MALE(1),
        FEMALE(2),
    }
}
