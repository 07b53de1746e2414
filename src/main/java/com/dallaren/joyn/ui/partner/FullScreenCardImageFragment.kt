/*
 * Shows one card image full screen in a zoomable TouchImageView and lets the user delete it.
 * newInstance packs the image URL, card id and image type into the arguments, onViewCreated reads
 * them back under the same keys, and onResume, which the lifecycle runs after onViewCreated, loads
 * the image and enables the options menu. Confirming the menu's delete action closes the fragment
 * and asks a MembershipInfoViewModel for that card to remove the image of the stored type.
 */
package com.dallaren.joyn.ui.partner

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View

import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.GlideApp
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.MembershipInfoViewModel
import com.dallaren.joyn.views.TouchImageView

import java.util.Calendar

class FullScreenCardImageFragment : BaseFragment(R.layout.fullscreen_image_fragment) {

    private lateinit var imgView: TouchImageView
    private lateinit var cardImageUrl: String
    private lateinit var cardId: String
    /**
     * Passed unchanged to removeCardImage to say which of the card's images is shown.
     */
    private var imageType: Int = 0

    companion object {
        @JvmStatic
        fun newInstance(urlCardImage: String, card: String, imageType: Int): FullScreenCardImageFragment =
                FullScreenCardImageFragment().withArgs(
                        Intent.EXTRA_STREAM to urlCardImage,
                        "cardId" to card,
                        "imageType" to imageType
                )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments!!.run {
            cardImageUrl = getString(Intent.EXTRA_STREAM)
            cardId = getString("cardId")
            imageType = getInt("imageType")
        }
        imgView = view.findViewById(R.id.touchImgView)
    }

    override fun onResume() {
        super.onResume()
        context?.let { context ->

            val manager: RequestManager = GlideApp.with(context.applicationContext)
            // onResume runs on every return to the fragment, so any request left from an earlier
            // resume is cleared before a new one starts.
            manager.clear(imgView)
            // A signature from the current time gives each load a fresh cache key and the disk
            // cache is off, so the image is fetched again each time instead of served from cache.
            manager
                    .load(cardImageUrl)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.ic_add_a_photo_black_48px)
                            .apply(RequestOptions().signature(ObjectKey(Calendar.getInstance().timeInMillis)))
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .transition(DrawableTransitionOptions().crossFade()).into(imgView)

            // Set after the request starts, so it replaces Glide's placeholder until the
            // asynchronous load delivers the image.
            imgView.setImageResource(R.drawable.tab_empty)
            imgView.setZoom(0.9f)

            setHasOptionsMenu(true)

        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.delete, menu)
        // The dialog helper returns true, marking the click as handled.
        menu.findItem(R.id.delete).setOnMenuItemClickListener {
            showDeletePhotoConfirmDialog()
        }
    }

    private fun showDeletePhotoConfirmDialog(): Boolean {
        AlertDialog.Builder(context)
                .setMessage(getString(R.string.Notes_tile_photo_deletedialog_title))
                .setPositiveButton(getString(R.string.Generic_ok), { _, _ ->
                    activity!!.supportFragmentManager.popBackStack()
                    // popBackStack only queues the pop, so activity is still reachable here; if no
                    // card matches cardId the image is left in place.
                    val card = DataManager.getCard(cardId)
                    if (card != null) {
                        MembershipInfoViewModel(activity!!.application, card)
                                .removeCardImage(imageType)
                    }
                })
                .setNegativeButton(getString(R.string.Generic_cancel), { dialog, _ ->
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        return true
    }
}
