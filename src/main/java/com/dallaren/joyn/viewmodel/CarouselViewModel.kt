/*
 * Fetches the card list from the API each time reloadCards is called, fills each card's
 * Notifications with the local message DAO's unseenMessages result for its ProviderId, and posts
 * the list to cards. progress starts true and is set to false once a fetch finishes, whether it
 * succeeded or failed.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.arch.lifecycle.MutableLiveData
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.Maybe
import io.reactivex.subjects.PublishSubject

class CarouselViewModel(application: Application) : BaseViewModel(application) {

    val progress = MutableLiveData<Boolean>()
    val cards = MutableLiveData<List<NewCard>>()

    private val updateSubject = PublishSubject.create<Boolean>()

    init {
        progress.postValue(true)

        // Each fetch reports its error and then resumes as an empty Maybe inside flatMapMaybe, so
        // a failed request doesn't end the outer stream and later reloads still run.
        disposable.add(updateSubject
                .flatMapMaybe {
                    api.getCards().toMaybe()
                            .map { cards ->
                                cards.forEach { card ->
                                    //Injected localy
                                    card.Notifications = JoynApp.db.messageDao.unseenMessages(card.ProviderId)
                                }
                                cards
                            }.applySchedulers()
                            .doFinally { progress.value = false }
                            .doOnError(showError)
                            .onErrorResumeNext(Maybe.empty())
                }
                .subscribe({ cards.value = it }, showError))
    }

    fun reloadCards() {
        updateSubject.onNext(true)
    }
}
