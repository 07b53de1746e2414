/*
 * Prepares the custom fields needed to connect an existing membership and submits them. Each
 * required field whose label matches first name, last name, msisdn or email, ignoring case, is
 * prefilled from the current user. The filled fields are then sent with the barcode.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import com.dallaren.joyn.data.model.MembershipForConnectionModel
import com.dallaren.joyn.data.model.toFieldMap
import io.reactivex.Completable

class AddMembershipVerifyViewModel(application: Application, membership: MembershipForConnectionModel) : CustomFieldsViewModel(application) {
    init {
        val fields = membership.FieldsRequired.map {
            // Labels other than these four keep their value. When user is null, the matched fields
            // are set to null.
            when (it.label.toLowerCase()) {
                "firstname" -> it.value = user?.FirstName
                "lastname" -> it.value = user?.LastName
                "msisdn" -> it.value = user?.LocalMsisdn
                "email" -> it.value = user?.Email
            }

            // The map changes each field in place and returns the same object.
            it
        }

        setFields(fields)
    }

    fun addExistingMembership(membership: MembershipForConnectionModel): Completable {
        return api.addExistingMembership(membership.Id,
                membership.MemberId,
                fieldsLive.value.toFieldMap(barcode.value))
    }
}
