/*
 * Shows one note image full screen in a zoomable view and offers a delete action for it. The image
 * comes in as a parcelable argument stored under Intent.EXTRA_STREAM by newInstance and is read
 * back in onViewCreated. onResume loads it into the TouchImageView with Glide. Deleting asks for
 * confirmation, pops this fragment off the back stack and asks the activity's NoteViewModel to
 * remove the image.
 */
package com.dallaren.joyn.ui.notes

import android.app.AlertDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.NoteImage
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.NoteViewModel
import com.dallaren.joyn.views.TouchImageView

class FullscreenImageFragment : BaseFragment(R.layout.fullscreen_image_fragment) {

    private lateinit var noteImage: NoteImage
    private lateinit var imgView: TouchImageView


    companion object {
        @JvmStatic
        fun newInstance(noteImage: NoteImage) = FullscreenImageFragment().withArgs(
            Intent.EXTRA_STREAM to noteImage
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments!!.run {
            // The argument is asserted non-null, so the fragment must be created through
            // newInstance or this throws.
            noteImage = getParcelable<NoteImage?>(Intent.EXTRA_STREAM)!!
        }
        imgView = view.findViewById(R.id.touchImgView)

    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            // Loading happens on every resume; the DATA strategy caches the fetched source data on
            // disk, and tab_empty shows until the load finishes.
            Glide.with(it)
                .load(noteImage.Url)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.tab_empty)).into(imgView)
            // The 0.9 zoom is reapplied on each resume.
            imgView.setZoom(0.9f)
            // The delete menu appears only once the fragment has resumed while attached to an
            // activity.
            setHasOptionsMenu(true);
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.delete, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.delete -> {
                // popBackStack only schedules the pop, so the fragment is still attached when
                // activity!! is read for the view model just after.
                AlertDialog.Builder(context)
                    .setPositiveButton(R.string.Generic_ok, { dialog, which ->
                        activity!!.supportFragmentManager.popBackStack()
                        ViewModelProviders.of(activity!!)
                            .get(NoteViewModel::class.java)
                            .removeImage(noteImage)
                    })
                    .setMessage(R.string.Notes_tile_photo_deletedialog_title)
                    .setNegativeButton(getString(R.string.Generic_cancel), null).show()
                // The item counts as handled as soon as the dialog is shown, whether or not the
                // user confirms.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
