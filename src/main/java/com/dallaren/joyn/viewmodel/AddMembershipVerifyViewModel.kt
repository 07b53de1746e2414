package com.dallaren.joyn.viewmodel

import android.app.Application
import com.dallaren.joyn.data.model.MembershipForConnectionModel
import com.dallaren.joyn.data.model.toFieldMap
import io.reactivex.Completable

class AddMembershipVerifyViewModel(application: Application, membership: MembershipForConnectionModel) : CustomFieldsViewModel(application) {
    init {
        // Fills in required fields whose label matches a user attribute, ignoring case. It writes
        // into the same field objects that map returns. Other labels keep their values, and a null
        // user sets matched fields to null.
        val fields = membership.fieldsRequired.map {
            when (it.label.toLowerCase()) {
                "firstname" -> it.value = user?.firstName
                "lastname" -> it.value = user?.lastName
                "msisdn" -> it.value = user?.localMsisdn
                "email" -> it.value = user?.email
            }

            it
        }

        setFields(fields)
    }

    /**
     * The field values are read from fieldsLive together with the current barcode value.
     */
    fun addExistingMembership(membership: MembershipForConnectionModel): Completable {
        return api.addExistingMembership(membership.id,
                membership.memberId,
                fieldsLive.value.toFieldMap(barcode.value))
    }
}
