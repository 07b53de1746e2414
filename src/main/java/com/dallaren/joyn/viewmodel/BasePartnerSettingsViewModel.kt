/*
 * Holds editing state for one membership card and calls the api to delete the card and to add or
 * remove its front and back photos. The card id comes from the NewCard passed in. Each network
 * call is added to disposable and goes through applySchedulers. A photo change ends by setting
 * loadFrontOfCard or loadBackOfCard to true. For the camera flow, makeUriForCameraFile must run
 * before photoUri is read, because that is where photoFile is assigned. Subclasses supply
 * saveCard, and the companion factory chooses the manual or the regular subclass.
 */
package com.dallaren.joyn.viewmodel

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.net.Uri
import android.os.Parcelable
import android.support.v4.content.FileProvider

import com.dallaren.joyn.BuildConfig
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.data.model.CardImage
import com.dallaren.joyn.data.model.FieldList
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.createImageFile
import com.dallaren.joyn.utils.getBase64

import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlin.jvm.JvmStatic

import timber.log.Timber

abstract class BasePartnerSettingsViewModel(app: Application, card: NewCard) : CustomFieldsViewModel(app) {
    private val membershipGuid: UUID = card.Id
    val loadFrontOfCard = MutableLiveData<Boolean>()
    val loadBackOfCard = MutableLiveData<Boolean>()
    /**
     * Starts as the front image and holds either frontOfImage or backOfImage.
     */
    var imageType = frontOfImage
    /**
     * Builds a file Uri from photoFile each time it is read. Because photoFile is lateinit,
     * reading this before makeUriForCameraFile has run throws.
     */
    val photoUri: Uri
        get() = Uri.fromFile(File(photoFile.absolutePath))
    lateinit var photoFile: File

    fun deleteCard(onSuccess: Action) {
        // updating stays true until doFinally clears it, which happens on success, on error or on
        // disposal. onSuccess runs only after the delete completes.
        updating.value = true
        disposable.add(api.deleteCard(membershipGuid)
                .applySchedulers()
                .doFinally { updating.value = false }
                .subscribe(onSuccess, showError))
    }

    fun setProfileFields(value: FieldList) {
        super.setProfileFields(value.fields, value.consents, value.barcodeType, value.enableCardPictures)

        // The flags are posted only when card pictures are enabled. When they are disabled,
        // neither flag is touched, so any earlier values stay.
        if (value.enableCardPictures) {
            loadFrontOfCard.postValue(value.enableCardPictures)
            loadBackOfCard.postValue(value.enableCardPictures)
        }
    }

    abstract fun saveCard(onSuccess: Consumer<Parcelable>)

    fun getCardImageUrl(imageType: Int): String {
        // Every occurrence of mobile-api in API_URL becomes api. For example, imageType 1 ends the
        // URL with /api/user/cards/<guid>/1, which is the back image.
        return "${BuildConfig.API_URL.replace("mobile-api", "api")}/api/user/cards/$membershipGuid/$imageType"
    }

    fun addCardImageAndSave(photoURI: Uri, imageType: Int) {
        Timber.d("addCardImageAndSave photoURI: $photoURI, imageType: $imageType")
        Analytics.log("add_photo_to_card")

        // Base64 encoding runs inside fromCallable, so it happens only when the chain is
        // subscribed. Any exception it throws reaches showError instead of escaping this method.
        disposable.add(
                Single.fromCallable {
                    getBase64(photoURI, getApplication())
                }.map {
                    // The local Uri string and a fixed .jpg extension are sent along with the
                    // encoded data.
                    CardImage(it, photoURI.toString(), ".jpg")
                }.flatMapCompletable {
                    api.addUserCardImage(membershipGuid, imageType, it)
                }.applySchedulers()
                        .subscribe(Action {
                            // On success, only the flag for the side that changed is raised.
                            updateImage(imageType)
                        }, this::showError))
    }

    fun removeCardImage(imageType: Int) {
        disposable.add(api.deleteUserCardImage(membershipGuid, imageType)
                .applySchedulers()
                .subscribe(Action {
                    updateImage(imageType)
                }, this::showError))
    }

    private fun updateImage(imageType: Int) {
        // Any imageType other than frontOfImage or backOfImage changes no flag.
        when (imageType) {
            frontOfImage -> {
                loadFrontOfCard.value = true
            }
            backOfImage -> {
                loadBackOfCard.value = true
            }
        }
    }

    /**
     * Each call creates a new image file and stores it in photoFile, so photoUri refers to it
     * afterwards. It returns a content Uri from FileProvider whose authority is packageName plus
     * .fileprovider. That authority must match the provider declared in the manifest.
     */
    @Throws(IOException::class)
    fun makeUriForCameraFile(): Uri {
        val context = getApplication<JoynApp>()
        photoFile = createImageFile(context)
        val photoUri = FileProvider.getUriForFile(context,
                context.packageName + ".fileprovider",
                photoFile)
        Timber.d("makeUriForCameraFile uri:$photoUri")
        return photoUri
    }

    companion object {

        /**
         * These values are sent as the image-type path segment and decide which flag updateImage
         * raises.
         */
        const val frontOfImage = 0
        const val backOfImage = 1

        @JvmStatic
        fun factory(activity: Activity, memberCard: NewCard): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return if (memberCard.isManualCard()) {
                        PartnerSettingsManualViewModel(activity.application, memberCard)
                    } else {
                        PartnerSettingsViewModel(activity.application, memberCard)
                    } as T
                }
            }
        }
    }
}
