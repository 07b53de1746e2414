/*
 * Provides a base screen for viewing and editing a membership card's details and its front and
 * back photos, on top of CustomFieldsFragment's form handling. Tapping a card image either offers
 * to add a photo by camera or gallery, after any needed runtime permission, or opens the loaded
 * image full screen. onActivityResult then passes the chosen Uri to the view model, which saves
 * it. The model's loadFrontOfCard and loadBackOfCard signals trigger Glide reloads into the two
 * image views. The shared model.imageType is set on each image tap and carries the chosen side
 * through the dialog, permission and activity-result steps, so it must be set before those run.
 */
package com.dallaren.joyn.ui.partner

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.annotation.LayoutRes
import android.support.design.button.MaterialButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.ui.common.CustomFieldsFragment
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.FontManager
import com.dallaren.joyn.utils.GlideApp
import com.dallaren.joyn.viewmodel.BaseMembershipInfoViewModel

import java.util.Calendar

import io.reactivex.functions.Consumer

import timber.log.Timber

/**
 * Subclasses supply the layout, which must contain the frontPictureOfCard and backPictureOfCard
 * image views. btnSave is optional and is only wired when present.
 */
abstract class BaseMembershipInfoFragment<T : BaseMembershipInfoViewModel>(@LayoutRes layoutRes: Int) : CustomFieldsFragment<T>(layoutRes) {

    /**
     * Read from the fragment arguments on first access. A missing or non-String cardId fails the
     * cast and throws, so the fragment must be created with that argument before the full-screen
     * image is opened.
     */
    private val cardId: String by lazy { arguments?.get("cardId") as String }

    /**
     * Handles results of the camera intent (request 0) from dispatchTakePictureIntent and the
     * gallery intent (request 1) from pickImageFromGallery. Any other request code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick is only logged, so nothing is saved.
        if (resultCode != Activity.RESULT_OK) {
            Timber.w("photo request fail: resultCode $resultCode")
            return
        }

        // 0: camera capture, 1: gallery pick
        val photoUri: Uri = when (requestCode) {
            // The camera app writes to the file whose Uri the model made in makeUriForCameraFile,
            // so the photo is read back from the model rather than from data.
            0 -> model.getPhotoUri()
            1 -> {
                if (data == null) {
                    ErrorHandler.show("no data provided")
                    return
                }
                // The gallery returns the picked image's Uri in the intent data.
                data.data
            }
            else -> {
                return
            }
        }

        // imageType still holds the side chosen on the image tap, so the photo is saved to that
        // side of the card.
        model.addCardImageAndSave(photoUri, model.imageType)
    }

    override fun notifyFieldsLoaded() {}

    private var progressDialog: ProgressDialog? = null
    /**
     * Stays true after the first view creation, so a view recreated from the back stack keeps the
     * existing progress dialog.
     */
    private var isRendered = false

    /**
     * Shared by both card image views. It tells them apart by comparing the tapped view's id with
     * the ids looked up in the current view, and throws for any other view.
     */
    private val imageClickHandler = object : View.OnClickListener {
        override fun onClick(v: View?) {
            model.imageType = when {
                v != null && v.id == view!!.findViewById<ImageView>(R.id.frontPictureOfCard).id -> {
                    BaseMembershipInfoViewModel.frontOfImage
                }
                v != null && v.id == view!!.findViewById<ImageView>(R.id.backPictureOfCard).id -> {
                    BaseMembershipInfoViewModel.backOfImage
                }
                else -> throw NotImplementedError()
            }

            Timber.v("partner settings, image of card clicked ${model.imageType}")
            val imageView: ImageView = v as ImageView
            // an empty slot has no loaded image yet, so offer to add one; otherwise show it full screen
            if (imageView.drawable !is TransitionDrawable) {
                // Before Android M, permissions are granted at install, so the runtime check is
                // skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 2 makes onRequestPermissionsResult open the picture dialog
                        // once storage access is granted, so the tap is not lost.
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)
                        return
                    }
                }
                createPictureDialog()
            } else {
                // This branch is reached once Glide's cross-fade has left a TransitionDrawable in
                // the view, that is, after an image has loaded. The full-screen fragment gets the
                // same URL and side.
                showImage(model.getCardImageUrl(model.imageType), model.imageType)
            }
        }
    }

    /**
     * Wires image loading, image taps and the optional save button each time the view is created.
     * Observers use viewLifecycleOwner, so they are removed with the view rather than the
     * fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        val context: Context? = this.context

        if(!isRendered) {
            // Built only on the first creation, indeterminate and cancellable by the user.
            progressDialog = ProgressDialog(context).apply {
                setCancelable(true)
                isIndeterminate = true
            }
        }
        // Without a context Glide cannot be set up, so the rest of the wiring is skipped.
        context ?: return
        // Using the application context ties Glide requests to the app's lifecycle rather than to
        // this fragment's.
        val glide: RequestManager = GlideApp.with(context.applicationContext)

        with(model) {
            // Each emission reloads the front image from the model's current URL, and
            // applyGlideSettings makes that load bypass the caches.
            loadFrontOfCard.observe(this@BaseMembershipInfoFragment.viewLifecycleOwner, Observer {
                applyGlideSettings(glide.load(getCardImageUrl(BaseMembershipInfoViewModel.frontOfImage)))
                        .into(this@BaseMembershipInfoFragment.view!!.findViewById<ImageView>(R.id.frontPictureOfCard))
            })
            loadBackOfCard.observe(this@BaseMembershipInfoFragment.viewLifecycleOwner, Observer {
                applyGlideSettings(glide.load(getCardImageUrl(BaseMembershipInfoViewModel.backOfImage)))
                        .into(this@BaseMembershipInfoFragment.view!!.findViewById<ImageView>(R.id.backPictureOfCard))
            })

        }

        view.findViewById<ImageView>(R.id.frontPictureOfCard).setOnClickListener(imageClickHandler)
        view.findViewById<ImageView>(R.id.backPictureOfCard).setOnClickListener(imageClickHandler)

        // btnSave is optional in subclass layouts, so the listener is only attached when the
        // button exists.
        if (view.findViewById<MaterialButton>(R.id.btnSave) != null) {
            view.findViewById<MaterialButton>(R.id.btnSave).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // An invalid form stops the save before the button is disabled, so the user
                    // can correct it and retry.
                    if (!validateForm()) return
                    // Disabled to block repeat saves until one of the two callbacks re-enables it.
                    this@BaseMembershipInfoFragment.view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = false

                    activity?.also {
                        // saveCard takes a success consumer and an error consumer. On success the
                        // button is re-enabled, a toast is shown and this screen is popped from
                        // the back stack.
                        model.saveCard(it,
                                Consumer {
                                    if (this@BaseMembershipInfoFragment.view!!.findViewById<MaterialButton>(R.id.btnSave) != null) {
                                        this@BaseMembershipInfoFragment.view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = true
                                        activity?.also {
                                            Toast.makeText(it, it.resources.getString(R.string.Generic_updated), Toast.LENGTH_LONG).show()
                                            it.supportFragmentManager.popBackStack()
                                        }
                                    }
                                },
                                Consumer {
                                    if (this@BaseMembershipInfoFragment.view!!.findViewById<MaterialButton>(R.id.btnSave) != null) {
                                        this@BaseMembershipInfoFragment.view!!.findViewById<MaterialButton>(R.id.btnSave).isEnabled = true
                                    }
                                    // Every save error is reported as a lost connection. The
                                    // application context is used because the activity may already
                                    // be gone.
                                    Toast.makeText(JoynApp.appContext, R.string.no_connection_body, Toast.LENGTH_LONG).show()
                                })
                    }
                }
            })
        }

        isRendered = true
    }

    /**
     * Resumes the action that asked for a permission. A denial, or an empty result from a
     * cancelled request, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 1: camera permission, 2: storage permission
            when (requestCode) {
                REQUEST_CAMERA_PERMISSION -> {
                    dispatchTakePictureIntent()
                }
                2 -> {
                    createPictureDialog()
                }
            }
        }
    }

    /**
     * Offers the camera on the positive button and the gallery on the negative button. On M and
     * later the camera path first asks for the camera permission and resumes in
     * onRequestPermissionsResult.
     */
    fun createPictureDialog() {
        val builder = AlertDialog.Builder(context!!)
        val currentDialog = builder
                .setTitle(getString(R.string.usercardimages_add))
                .setIcon(null)
                .setMessage(getString(R.string.usercardimages_description_long))
                .setPositiveButton(getString(R.string.usercardimages_image_camera), { _: DialogInterface, _: Int ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
                            return@setPositiveButton
                        }
                    }
                    dispatchTakePictureIntent()
                })
                .setNegativeButton(getString(R.string.usercardimages_image_choose_existing), { _: DialogInterface, _: Int ->
                    pickImageFromGallery()
                })
                .show()

        // The title and message views exist only after show() has built the dialog, so the fonts
        // are set afterwards. Either view may be null, hence the safe calls.
        val titleView: TextView? = currentDialog.findViewById(android.R.id.title)
        titleView?.typeface = FontManager.proximaBoldTypeface
        titleView?.setTextSize(15f)

        val messageView: TextView? = currentDialog.findViewById(android.R.id.message)
        messageView?.typeface = FontManager.proximaRegularTypeface
        messageView?.setTextSize(17f)
    }

    // the time-based signature and disabled disk cache force a fresh load of the card image
    private fun applyGlideSettings(requestBuilder: RequestBuilder<Drawable>) = requestBuilder
            .apply(RequestOptions()
                    .signature(ObjectKey(Calendar.getInstance().timeInMillis))
                    .diskCacheStrategy(DiskCacheStrategy.NONE))
            .transition(DrawableTransitionOptions().crossFade(150))

    /**
     * Replaces the whole activity content with the full-screen image fragment and adds it to the
     * back stack, so Back returns to this screen.
     */
    private fun showImage(url: String, imageType: Int) {
        val backstack = activity!!.supportFragmentManager.getBackStackEntryAt(activity!!.supportFragmentManager.backStackEntryCount - 1)
        backstack.name == "MembershipInfoFragment"
        activity!!.supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, FullScreenCardImageFragment.newInstance(url, cardId, imageType), "FullScreenCardImageFragment")
                .addToBackStack("FullScreenCardImageFragment")
                .commit()
    }

    private fun pickImageFromGallery() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        Timber.v("pickImageFromGallery, $photoPickerIntent")
        // The result arrives in onActivityResult as request 1, with the picked Uri in data.
        startActivityForResult(photoPickerIntent, 1)
    }

    private fun dispatchTakePictureIntent() {
        Timber.v("dispatchTakePictureIntent")
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app to handle the capture intent, starting it would throw, so an error is
        // shown instead.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) == null) {
            ErrorHandler.show("no camera apps found")
            return
        }
        try {
            // The camera app writes the photo to this Uri, and onActivityResult reads it back
            // through model.getPhotoUri().
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, model.makeUriForCameraFile())
            Timber.v("dispatchTakePictureIntent, start activity $takePictureIntent")
            startActivityForResult(takePictureIntent, 0)
        } catch (e: Exception) {
            // Any failure here, including one from makeUriForCameraFile, is shown to the user
            // instead of crashing.
            ErrorHandler.show(e)
        }
    }
}
