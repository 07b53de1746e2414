/*
 * Exposes a user's e-mail addresses as LiveData and runs the actions that change them. Each action
 * subscribes to an api call and keeps the subscription in disposable. When setting the primary
 * address or removing one completes, the action pushes a value into updateSubject, and that signal
 * makes userEmails fetch the list again.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.arch.lifecycle.LiveData
import com.dallaren.joyn.data.model.Email
import com.dallaren.joyn.data.model.UserEmail
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.PublisherLiveData
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.BackpressureStrategy
import io.reactivex.subjects.PublishSubject
import java.text.SimpleDateFormat

class UserAccountProfileViewModel(application: Application) : BaseViewModel(application) {
    /**
     * A PublishSubject keeps no past signals, so a signal sent before userEmails is observed is
     * lost.
     */
    internal val updateSubject: PublishSubject<Boolean> = PublishSubject.create()

    val dateFormatter = SimpleDateFormat("dd-MM-yyyy")

    // Reloads the e-mail list every time an update is signalled
    val userEmails: LiveData<List<UserEmail>> by lazy {
        // repeatWhen ignores the completions it is handed and resubscribes to getUserEmails on
        // each updateSubject emission; LATEST keeps only the newest pending signal.
        PublisherLiveData(
                api.getUserEmails()
                        .repeatWhen { updateSubject.toFlowable(BackpressureStrategy.LATEST) }
        )
    }

    /**
     * The refresh signal is sent only on completion; a failure goes to ErrorHandler and the list
     * is left as it is.
     */
    fun setPrimaryEmail(item: UserEmail) {
        disposable.add(
                api.setPrimaryEmail(item.Id).doOnComplete { updateSubject.onNext(true) }.applySchedulers().subscribe(
                        {},
                        { ErrorHandler.show(it) }
                )
        )
    }

    fun deleteEmail(email: UserEmail) {
        disposable.add(
                api.removeEmail(email.Id).doOnComplete { updateSubject.onNext(true) }.applySchedulers().subscribe(
                        {},
                        { ErrorHandler.show(it) }
                )
        )
    }

    /**
     * Sends the address to addEmail again and, unlike the other actions, sends no refresh signal,
     * so the list is not reloaded.
     */
    fun resendEmail(item: UserEmail) {
        disposable.add(
                api.addEmail(Email(item.Email))
                        .applySchedulers().subscribe(
                        {},
                        { ErrorHandler.show(it) }
                )
        )
    }
}
