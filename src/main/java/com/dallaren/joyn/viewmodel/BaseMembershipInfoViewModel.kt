/*
 * Base view model for membership-info screens. It manages uploading and deleting the photos of a
 * card's front and back, and tells the UI through two LiveData flags when each picture should be
 * reloaded. The camera flow runs in order: makeUriForCameraFile creates the target file and
 * records it in photoFile, then the camera writes to that URI, then addCardImageAndSave encodes
 * the photo as Base64 and uploads it. A successful upload or delete sets the matching flag. Every
 * request is added to the inherited disposable, and failures go to showError.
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
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.Consents
import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.createImageFile
import com.dallaren.joyn.utils.getBase64
import io.reactivex.Single
import io.reactivex.functions.Consumer
import java.io.File
import java.io.IOException
import java.util.UUID
import timber.log.Timber

abstract class BaseMembershipInfoViewModel(
    app: Application,
    card: CardModel
) : CustomFieldsViewModel(app, card) {

    /**
     * Used as text in the image URL and parsed with UUID.fromString for API calls, which throws
     * IllegalArgumentException if it is not UUID-shaped.
     */
    private val membershipGuid = card.membershipId
    /**
     * Assigned only by makeUriForCameraFile, so calling getPhotoUri before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var photoFile: File
    var imageType: Int = 0
    val name: String = card.providerSettings?.name ?: ""

    /**
     * Set to true to ask the UI to load the front picture, both on profile setup and after a
     * successful upload or delete with frontOfImage.
     */
    val loadFrontOfCard = MutableLiveData<Boolean>()
    val loadBackOfCard = MutableLiveData<Boolean>()

    companion object {

        // These values are sent as imageType to the API and form the last segment of the image
        // URL.
        const val frontOfImage = 0
        const val backOfImage = 1

        @JvmStatic
        fun factory(activity: Activity, memberCard: CardModel): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The requested modelClass is ignored, so the caller must ask for a type
                // compatible with the chosen subclass or the cast fails at the call site.
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val viewModel =
                        if (memberCard.isManualCard) {
                            MembershipInfoManualViewModel(activity.application, memberCard)
                        } else {
                            MembershipInfoViewModel(activity.application, memberCard)
                        }
                    @Suppress("UNCHECKED_CAST")
                    return viewModel as T
                }
            }
    }

    override fun setProfileFields(
        profileFields: List<Field>,
        consentFields: List<Consents>,
        barcodeType: String,
        shouldEnableCardPictures: Boolean
    ) {
        super.setProfileFields(profileFields, consentFields, barcodeType, shouldEnableCardPictures)
        super.setProfileConsents(consentFields)
        super.setBarcodeType(barcodeType)
        // postValue can be called from any thread, so this method does not need the main thread.
        loadFrontOfCard.postValue(shouldEnableCardPictures)
        loadBackOfCard.postValue(shouldEnableCardPictures)
    }

    fun getCardImageUrl(imageType: Int): String {
        // Every "mobile-api" in API_URL is replaced; for the back image the path ends in
        // /api/user/cards/<membershipId>/1.
        return "${BuildConfig.API_URL.replace("mobile-api", "mobile-api.cards")}/api/user/cards/${membershipGuid}/${imageType}"
    }

    fun getPhotoUri(): Uri {
        return Uri.fromFile(File(photoFile.absolutePath))
    }

    fun addCardImageAndSave(photoURI: Uri, imageType: Int) {
        Timber.d("addCardImageAndSave photoURI: $photoURI, imageType: $imageType")
        Analytics.log("add_photo_to_card")
        // fromCallable defers the encoding until subscription, then the chain wraps the Base64
        // text with the source URI and ".jpg" in a CardImage and uploads it.
        val saveImage = Single.fromCallable { getBase64(photoURI, getApplication()) }
            .map { base64 -> CardImage(base64, photoURI.toString(), ".jpg") }
            .flatMapCompletable { image ->
                api.addUserCardImage(UUID.fromString(membershipGuid), imageType, image)
            }
            .applySchedulers()
        disposable.add(
            saveImage.subscribe(
                { updateImage(imageType) },
                this::showError
            )
        )
    }

    fun removeCardImage(imageType: Int) {
        disposable.add(
            api.deleteUserCardImage(UUID.fromString(membershipGuid), imageType)
                .applySchedulers()
                .subscribe({ updateImage(imageType) }, this::showError)
        )
    }

    private fun updateImage(imageType: Int) {
        // Any other imageType value leaves both flags unchanged.
        when (imageType) {
            frontOfImage -> loadFrontOfCard.value = true
            backOfImage -> loadBackOfCard.value = true
        }
    }

    @Throws(IOException::class)
    fun makeUriForCameraFile(): Uri {
        val context = getApplication<JoynApp>()
        // photoFile is recorded before getUriForFile runs, so it points at the new file even if
        // that call throws.
        val imageFile = createImageFile(context).also { photoFile = it }
        val uri =
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imageFile)
        Timber.d("makeUriForCameraFile uri:$uri")
        return uri
    }

    abstract fun saveCard(activity: Activity, onSuccess: Consumer<Parcelable>, onError: Consumer<Void>)
}
