/*
 * Loads the memberships a user can register for, sorts them by name ignoring case, and publishes
 * the list through LiveData. The first successful result is cached, so later reloads repost it
 * without calling the API again. A failed load only sets the failure flag, and the next reload
 * tries again.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.Flowable

class AddMembershipListModel(application: Application) : BaseViewModel(application) {

    private val _availableMemberships = MutableLiveData<List<MembershipForRegistration>>()
    private val _failedToLoadMemberships = MutableLiveData<Boolean>()
    val availableMemberships: LiveData<List<MembershipForRegistration>> = _availableMemberships
    val failedToLoadMemberships: LiveData<Boolean> = _failedToLoadMemberships

    private var didSucceed = false
    private var memberships: List<MembershipForRegistration>? = null

    fun reloadPartnerList() {
        if (didSucceed) {
            _availableMemberships.postValue(memberships)
        } else {
            disposable.add(api.getAllMemberships(true).toFlowable()
                    .flatMap { Flowable.fromIterable(it) }
                    .toSortedList { first, second -> first.Name.compareTo(second.Name, true) }
                    .applySchedulers()
                    .subscribe({
                        _availableMemberships.postValue(it)
                        // The flag and the cached list are set only on success, so they are what
                        // the first branch of reloadPartnerList relies on.
                        didSucceed = true
                        memberships = it
                    }, {
                        _failedToLoadMemberships.postValue(true)
                    }))
        }
    }
}
