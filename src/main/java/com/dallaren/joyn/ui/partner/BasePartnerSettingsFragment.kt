/*
 * Abstract base screen for editing a card's images and saving or deleting the card, with all data
 * work delegated to the view model `model`. Card images are reloaded through Glide each time
 * `loadFrontOfCard` or `loadBackOfCard` fires. Tapping an image records its side in
 * `model.imageType`, then either opens the full-screen viewer or starts a camera or gallery
 * request, possibly after a permission prompt. The result comes back through `onActivityResult`,
 * which reads `model.imageType` again, so that field must keep the tapped side until then. Save
 * and delete finish the host activity with a result code for its caller.
 */
package com.dallaren.joyn.ui.partner

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.annotation.LayoutRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.NewCard
import com.dallaren.joyn.ui.common.CustomFieldsFragment
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.GlideApp
import com.dallaren.joyn.viewmodel.BaseMembershipInfoViewModel
import com.dallaren.joyn.viewmodel.BasePartnerSettingsViewModel
import com.dallaren.joyn.views.buttons.SpinnerButton

import java.util.Calendar

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import timber.log.Timber

/**
 * Activity request codes, compared only in `onActivityResult`.
 */
private const val REQUEST_TAKE_PHOTO = 0
private const val REQUEST_PICK_GALLERY_IMAGE = 1
/**
 * Permission request codes, compared only in `onRequestPermissionsResult`, so sharing the value 1
 * with the gallery code does not clash.
 */
private const val REQUEST_PERMISSION_CAMERA = 1
private const val REQUEST_PERMISSION_STORAGE = 2

/**
 * Result codes handed to the calling activity through `setResult` before `finish`.
 */
private const val RESPONSE_DELETE = 1
private const val RESPONSE_UPDATE = 2

/**
 * Subclasses supply the layout and a model type; the layout must contain `frontPictureOfCard`,
 * `backPictureOfCard`, `btnDelete` and `btnSave`, or the `findViewById` calls below fail.
 */
abstract class BasePartnerSettingsFragment<T : BasePartnerSettingsViewModel>(@LayoutRes layoutRes: Int) : CustomFieldsFragment<T>(layoutRes) {

    // TODO: save instance state for picture uri and image type - example: start taking a picture, then activity destroyed
    private val memberCard: NewCard by lazy { (arguments?.get(Intent.EXTRA_STREAM) as NewCard) }
    /**
     * Assigned in `onViewCreated` before the `updating` observer that shows and dismisses it is
     * registered.
     */
    private lateinit var progressDialog: ProgressDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Not cancelable, so the user cannot dismiss it while `model.updating` is true.
        progressDialog = ProgressDialog(context).apply {
            setCancelable(false)
            isIndeterminate = true
        }

        // Bound to the application context, so loads are not tied to this fragment's lifecycle.
        val glide = GlideApp.with(context!!.applicationContext)
        // image type 0 is the front of the card, 1 the back
        model.loadFrontOfCard.observe(viewLifecycleOwner, Observer {
            // The URL is read again each time the signal fires, so a newly saved image is picked
            // up.
            glide.load(model.getCardImageUrl(BaseMembershipInfoViewModel.frontOfImage))
                    .applyGlideSettings()
                    .into(getView()!!.findViewById<ImageView>(R.id.frontPictureOfCard))
        })
        model.loadBackOfCard.observe(viewLifecycleOwner, Observer {
            glide.load(model.getCardImageUrl(BaseMembershipInfoViewModel.backOfImage))
                    .applyGlideSettings()
                    .into(getView()!!.findViewById<ImageView>(R.id.backPictureOfCard))
        })

        // Both images share one handler, which tells them apart by view id.
        getView()!!.findViewById<ImageView>(R.id.frontPictureOfCard).setOnClickListener(imageClickHandler)
        getView()!!.findViewById<ImageView>(R.id.backPictureOfCard).setOnClickListener(imageClickHandler)
        getView()!!.findViewById<Button>(R.id.btnDelete).setOnClickListener(
                View.OnClickListener {
                    context!!.let {
                        AlertDialog.Builder(it)
                                .setMessage(getString(R.string.Settings_tile_confirm_deletion_body))
                                .setPositiveButton(getString(R.string.Generic_ok),
                                        DialogInterface.OnClickListener { _, _ ->
                                            model.deleteCard(Action {
                                                // If the fragment has already lost its activity when
                                                // the delete completes, the result is dropped.
                                                activity?.apply {
                                                    setResult(RESPONSE_DELETE)
                                                    finish()
                                                }
                                            })
                                        })
                                .setNegativeButton(R.string.Generic_cancel, null)
                                .show()
                    }

                }
        )

        // save card
        getView()!!.findViewById<SpinnerButton>(R.id.btnSave).setOnClickListener(

                View.OnClickListener {

                    //default validation
                    if (!validateForm()) return@OnClickListener

                    // save card
                    model.saveCard(Consumer {
                        activity?.apply {
                            // send response back to calling activity
                            setResult(RESPONSE_UPDATE, Intent().putExtra(Intent.EXTRA_STREAM, it))
                            finish()
                            // The toast uses the finishing activity as its context.
                            Toast.makeText(this, resources.getString(R.string.Generic_updated), Toast.LENGTH_LONG).show()
                        }
                    })
                }
        )

        // A null value counts as not updating and dismisses the dialog.
        model.updating.observe(viewLifecycleOwner, Observer {
            if (it == true) progressDialog.show() else progressDialog.dismiss()
        })
    }

    /**
     * Tells the base fragment that this screen edits an existing card rather than registering one.
     */
    override fun isRegistration() = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera or picker returns here, and nothing is saved.
        if (resultCode != Activity.RESULT_OK) {
            Timber.w("photo request fail: resultCode $resultCode")
            return
        }
        // The camera result is read from `model.photoUri` instead of `data`, because the capture
        // intent was given an output URI; gallery picks carry the URI in `data.data`.
        val photoUri = when (requestCode) {
            REQUEST_TAKE_PHOTO -> model.photoUri
            REQUEST_PICK_GALLERY_IMAGE -> {
                if (data == null) {
                    ErrorHandler.show("no data provided")
                    return
                }
                data.data
            }
            else -> return
        }
        // `imageType` is the side stored by `imageClickHandler` before the request started.
        model.addCardImageAndSave(photoUri, imageType = model.imageType)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; a denial does nothing and shows no message.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                REQUEST_PERMISSION_CAMERA -> dispatchTakePictureIntent()
                REQUEST_PERMISSION_STORAGE -> createPictureDialog()
            }
        }
    }

    private fun createPictureDialog() {
        AlertDialog.Builder(context!!)
                .setMessage(getString(R.string.Notes_tile_photo_addialog_title))
                .setPositiveButton(getString(R.string.Notes_tile_photo_addialog_newphoto),
                        DialogInterface.OnClickListener { dialog, which ->
                            Timber.v("'take a new photo' clicked")
                            // Runtime permission checks apply only from Android M on; older
                            // versions go straight to the camera.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION_CAMERA)
                                    return@OnClickListener
                                }
                            }
                            dispatchTakePictureIntent()
                        })
                .setNegativeButton(getString(R.string.Notes_tile_photo_addialog_browse),
                        DialogInterface.OnClickListener { dialog, which ->
                            pickImageFromGallery()
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()

    }


    /**
     * Chooses the side from the clicked view's id; any other id throws `NotImplementedError`.
     */
    private val imageClickHandler = object : View.OnClickListener {
        override fun onClick(view: View?) {
            val imageType = when (view?.id) {
                getView()!!.findViewById<ImageView>(R.id.frontPictureOfCard).id -> BaseMembershipInfoViewModel.frontOfImage
                getView()!!.findViewById<ImageView>(R.id.backPictureOfCard).id -> BaseMembershipInfoViewModel.backOfImage
                else -> throw NotImplementedError()
            }
            model.imageType = imageType

            Timber.v("partner settings, image of card clicked ${model.imageType}")

            // show full screen picture only if its a real picture
            if ((view as ImageView).drawable !is TransitionDrawable) {
                // Crossfade loads from `applyGlideSettings` leave a `TransitionDrawable` once an
                // image has loaded. Any other drawable, such as the placeholder, leads to the
                // add-photo dialog, after storage permission on M and later. A
                // `TransitionDrawable` opens the full-screen viewer instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_PERMISSION_STORAGE)
                        return
                    }
                }
                createPictureDialog()
            } else {
                //real picture, show it full screen
                showImage(model.getCardImageUrl(model.imageType), model.imageType)
            }
        }
    }

    /**
     * The signature is the current time, so every request gets a new cache key. Together with
     * `DiskCacheStrategy.NONE`, images are fetched again on every load rather than reused, and
     * they fade in over 150 ms.
     */
    private fun RequestBuilder<Drawable>.applyGlideSettings(): RequestBuilder<Drawable> {
        return this.apply(RequestOptions()
                .placeholder(R.drawable.ic_add_a_photo_black_48px)
                .apply(RequestOptions()
                        .signature(ObjectKey(Calendar.getInstance().timeInMillis)))
                .diskCacheStrategy(DiskCacheStrategy.NONE))
                .transition(DrawableTransitionOptions().crossFade(150))
    }


    /**
     * Puts the viewer over the whole activity content and adds it to the back stack, so Back
     * returns here; the card id comes from the `NewCard` argument.
     */
    private fun showImage(url: String, imageType: Int) {
        activity!!.supportFragmentManager.beginTransaction().replace(
                android.R.id.content,
                FullScreenCardImageFragment.newInstance(url, memberCard.Id.toString(), imageType)
        ).addToBackStack("PartnerSettingsFragment").commit()
    }

    /**
     * Fetches image from gallery
     */
    private fun pickImageFromGallery() {
        // Asks any image picker app for an item from external media storage.
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        Timber.v("pickImageFromGallery, $photoPickerIntent")
        startActivityForResult(photoPickerIntent, REQUEST_PICK_GALLERY_IMAGE)
    }

    /**
     * Starts flow to capture image from camera
     */
    private fun dispatchTakePictureIntent() {
        Timber.v("dispatchTakePictureIntent")
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(activity!!.packageManager) == null) {
                // Without an app that can capture images, an error is shown and no request starts.
                ErrorHandler.show("no camera apps found")
                return
            }
            // `makeUriForCameraFile` or the activity start may throw; the error is shown and no
            // result will arrive.
            try {
                // Create the File where the photo should go
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, model.makeUriForCameraFile())
                Timber.v("dispatchTakePictureIntent, start activity $takePictureIntent")
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            } catch (e: Exception) {
                ErrorHandler.show(e)
            }
        }
    }
}
