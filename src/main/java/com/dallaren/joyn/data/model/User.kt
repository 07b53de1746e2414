/*
 * Holds a user's profile as an immutable-by-default data class that is Parcelable, so it can be
 * written to and read from Android Parcels.
 */
package com.dallaren.joyn.data.model

import android.os.Parcelable
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * Only Active has no default and must be passed; Gender defaults to Member.GenderE.UNKNOWN's value
 * and AvailableEmails to an empty array, which equals and hashCode compare by reference.
 */
@Parcelize
data class User(
      val CountryCode : String? = null,

      var LocalMsisdn : String? = null,

      var HasApprovedLatestTac : Boolean? = null,
      var FirstName :String? = null,
      var LastName :String? = null,
      var Email : String? = null,
      var Active :Boolean,
      var Gender : Int? = Member.GenderE.UNKNOWN.value,
      var StreetAddress : String? = null,
      var ZipCode : String? = null,
      var City : String? = null,
      var BirthDate : Date? = null,
      var DaysSinceRegistration : Int? = null,
      var AvailableEmails :Array<UserEmail> = emptyArray()
) : Parcelable
