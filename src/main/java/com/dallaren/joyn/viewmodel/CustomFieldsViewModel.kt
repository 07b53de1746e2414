/*
 * Holds the registration form state for a membership: custom fields, consents, the terms flag,
 * barcode type and barcode. When a cardModel is given, it is the source of truth, so reads go to
 * it and setters write to it as well as posting to LiveData. Without a cardModel, the values come
 * from the api and live only in the LiveData fields. Callers load with customFieldsAndConsentsFor,
 * edit through updateField and setBarcode, then submit with addMembership or updateMembership,
 * which build a RegistrationFields map from whatever values are current. Values are set with
 * postValue, which applies them later on the main thread, so reading .value right after a setter
 * may still return the old value.
 */
package com.dallaren.joyn.viewmodel

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.dallaren.joyn.auth.getUserData
import com.dallaren.joyn.data.model.Barcode
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.Consents
import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.data.model.RegistrationFields
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.data.model.toRegistrationFields
import com.dallaren.joyn.utils.applySchedulers
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import java.util.LinkedHashMap
import java.util.UUID

open class CustomFieldsViewModel(application: Application, protected val cardModel: CardModel? = null) : BaseViewModel(application) {

    val user  = getUserData(application)

    val updating = MutableLiveData<Boolean>()

    /**
     * These properties are exposed as read-only LiveData but created as MutableLiveData, so the
     * set functions cast them back to post values.
     */
    val barcodeType : LiveData<String> = MutableLiveData()

    val barcode : LiveData<Barcode> = MutableLiveData()

    val fieldsLive : LiveData<List<Field>> = MutableLiveData()
    val consentsLive : LiveData<List<Consents>> = MutableLiveData()
    val hideImageLayout : LiveData<Boolean> = MutableLiveData()

    /**
     * Stores the fields on cardModel, posts them, and posts hideImageLayout as the inverse of
     * shouldEnableCardPictures: false hides the image layout by posting true.
     */
    protected open fun setProfileFields(profileFields: List<Field>, consentFields: List<Consents>, barcodeType: String, shouldEnableCardPictures: Boolean) {
        cardModel?.profileFields = profileFields
        (fieldsLive as MutableLiveData<List<Field>>).postValue(profileFields)
        (hideImageLayout as MutableLiveData<Boolean>).postValue(!shouldEnableCardPictures)

    }

    protected fun setBarcodeType(value: String) {
        cardModel?.barcodeType = value
        (barcodeType as MutableLiveData<String>).postValue(value)
    }

    protected open fun setProfileConsents(value: List<Consents>) {
        cardModel?.profileConsents = value
        (consentsLive as MutableLiveData<List<Consents>>).postValue(value)
    }

    protected fun setFields(value: List<Field>) {
        (fieldsLive as MutableLiveData<List<Field>>).postValue(value)
    }

    val enabledTaC : LiveData<Boolean> = MutableLiveData()

    /**
     * With a cardModel, the inner return exits the function, so the result is whatever cardModel
     * reports, even null, with no fallback to fieldsLive. Without one, it returns the first field
     * whose isNotValid() is true, or null when no fields are loaded.
     */
    fun findInvalidField() : Field? {
        return cardModel?.let {
            return it.findInvalidField()
        } ?: run {
            fieldsLive.value?.firstOrNull { it.isNotValid() }
        }
    }

    /**
     * Follows the same rule as findInvalidField, applied to consents and their isNotValid flag.
     */
    fun findInvalidConsent() : Consents? {
        return cardModel?.let {
            return it.findInvalidConsent()
        } ?: run {
            consentsLive.value?.firstOrNull { it.isNotValid }
        }
    }

    /**
     * Returns fieldsLive at once; the values arrive later through postValue or the api callback.
     * With a cardModel, each cached value that is null is skipped, so that LiveData keeps its
     * previous value.
     */
    fun customFieldsAndConsentsFor(membership: MembershipForRegistration, onFailureListener: OnFailureListener) : LiveData<List<Field>> {

        if (cardModel != null) {
            cardModel.profileFields?.let { setFields(it) }
            cardModel.profileConsents?.let { setConsents(it) }
            cardModel.providerSettings?.let {
                setEnableTermsAndConditions(it.isTermsEnabled)
            }
            cardModel.barcodeType?.let { setBarcodeType(it) }
        } else {
            // The subscription is kept in disposable. On error only onFail runs, and nothing is
            // posted.
            disposable.add(api.getCustomRegistrationFields(membership.Id)
                .applySchedulers()
                .subscribe(Consumer {
                    setFields(it.fields)
                    setConsents(it.consents)
                    setEnableTermsAndConditions(it.enableTerms)
                    setBarcodeType(it.barcodeType)
                }, Consumer {
                    onFailureListener.onFail()
                }))
        }
        return fieldsLive
    }

    private fun setEnableTermsAndConditions(value: Boolean) {
        (enabledTaC as MutableLiveData<Boolean>).postValue(value)
    }

    /**
     * Does the same as setProfileConsents, but cannot be overridden.
     */
    private fun setConsents(value: List<Consents>) {
        cardModel?.profileConsents = value
        (consentsLive as MutableLiveData<List<Consents>>).postValue(value)
    }


    /**
     * Writes the barcode's Value into the field whose memberProperty is "joyn:barcode". If no
     * fields are loaded, updateField returns early, but the barcode is still posted.
     */
    fun setBarcode(value : Barcode?) {
        updateField("joyn:barcode", value?.Value, null, true)
        (barcode as MutableLiveData<Barcode>).postValue(value)
    }




    /**
     * Both branches emit membership.ParterGuid only after addMembership completes. With withFields
     * false, the map holds only the terms acceptance, or nothing.
     */
    fun addMembership(membership: MembershipForRegistration, withFields: Boolean) : Single<UUID> {
        return if (!withFields) {
            api.addMembership(membership.Id,
                createEmptyMap()).andThen(Single.just(membership.ParterGuid))
        } else {
            api.addMembership(membership.Id,
                createAggregateMap()).andThen(Single.just(membership.ParterGuid))
        }
    }

    /**
     * Returns without changes when no fields are loaded. A null or empty consent list becomes a
     * fresh empty list, so the consent branch then finds nothing.
     */
    fun updateField(name: String?, value: String?, consentText: String?, isFieldUpdate: Boolean) {
        val (fields, consent) = if (cardModel != null) {
            val loadedFields = cardModel.profileFields ?: run {
                return
            }
            val loadedConsents = cardModel.profileConsents
            loadedFields to if (loadedConsents.isNullOrEmpty()) {
                mutableListOf<Consents>()
            } else {
                loadedConsents
            }
        } else {
            val loadedFields = fieldsLive.value ?: run {
                return
            }
            val loadedConsents = consentsLive.value
            loadedFields to if (loadedConsents.isNullOrEmpty()) {
                mutableListOf<Consents>()
            } else {
                loadedConsents
            }
        }

        if (isFieldUpdate) {
            // Only the first element that matches is changed, and it is changed in place. In
            // cardModel mode this also alters cardModel's own list. The same list is then
            // re-posted so observers see the change; an equal value returns early and posts
            // nothing.
            fields.find { it.memberProperty == name }?.let {
                if (it.value == value) {
                    return
                }
                it.value = value
                (fieldsLive as MutableLiveData<List<Field>>).postValue(fields)
            }
        } else {
            // Consents are matched by text against consentText, and name is ignored here; in the
            // field branch, consentText is ignored.
            if (consent.isNotEmpty()) {
                consent.find { it.text == consentText }?.let {
                    if (it.value == value) {
                        return
                    }
                    it.value = value
                    (consentsLive as MutableLiveData<List<Consents>>).postValue(consent)
                }
            }
        }
    }

    private fun createAggregateMap() : RegistrationFields {
        return if (cardModel != null) {
            val profileFields =
                cardModel.profileFields.toRegistrationFields(barcode.value)
            val consents = cardModel.profileConsents.toRegistrationFields()
            // Map plus map lets consent keys replace field keys that have the same name.
            val map = profileFields.RegistrationFields + consents.RegistrationFields

            // "acceptedTerms" is added only when enabledTaC holds true; a false or unset value
            // leaves the key out.
            if (enabledTaC.value == true) {
                RegistrationFields(map.plus("acceptedTerms" to "True"))
            } else {
                RegistrationFields(map)
            }
        } else {
            val profileFields =
                fieldsLive.value.toRegistrationFields(barcode.value)
            val consents = consentsLive.value.toRegistrationFields()
            val map = profileFields.RegistrationFields + consents.RegistrationFields

            if (enabledTaC.value == true) {
                RegistrationFields(map.plus("acceptedTerms" to "True"))
            } else {
                RegistrationFields(map)
            }
        }
    }

    private fun createEmptyMap() : RegistrationFields {
        // When terms are enabled, the map holds only acceptedTerms=True; otherwise it is empty.
        return if (enabledTaC.value == true) RegistrationFields(mapOf<String, String>().plus("acceptedTerms" to "True")) else RegistrationFields(LinkedHashMap())
    }

    fun updateMembership(providerId : Int) : Completable{
        // Sends the same map that addMembership builds when withFields is true, using the current
        // fields, consents, barcode and terms flag.
        return api.updateMembership(providerId, createAggregateMap())
    }
}
