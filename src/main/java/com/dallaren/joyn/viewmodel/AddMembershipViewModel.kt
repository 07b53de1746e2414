/*
 * Offers the popular memberships as LiveData, which is created on first access, and finds one
 * registrable membership by its id.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.arch.lifecycle.LiveData
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.utils.PublisherLiveData
import io.reactivex.Observable
import io.reactivex.Single

class AddMembershipViewModel(application: Application) : CustomFieldsViewModel(application) {
    val popularMembers: LiveData<List<MembershipForRegistration>> by lazy {
        PublisherLiveData(api.getPopularMemberships().toFlowable())
    }

    /**
     * Scans the whole available list and emits the first entry whose Id matches. If no entry
     * matches, the Single fails instead of emitting.
     */
    fun getMembership(id: Int): Single<MembershipForRegistration> = api.getAllAvailableMemberships()
            .flatMapObservable { Observable.fromIterable(it) }
            .filter { it.Id == id }
            .firstOrError()
}
