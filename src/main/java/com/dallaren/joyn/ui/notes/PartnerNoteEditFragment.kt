/*
 * Lets the user view, edit and delete one partner note and add photos to it, with the note held in
 * a NoteViewModel scoped to the activity. The ViewModel's currentNote drives the screen: each
 * value refills the header, body, date, photo grid and action-bar title, then rebuilds the menu so
 * the delete item follows the note's Id. Edits flow the other way, through MaxLengthTextWatcher
 * into setHeader and setBody. Photos come from the camera, through a temp file whose path survives
 * recreation, or from the gallery, and both reach addImageToNoteAndSave from onActivityResult.
 * onBackPressed checks the text lengths and saves before leaving.
 */
package com.dallaren.joyn.ui.notes

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Note
import com.dallaren.joyn.data.model.NoteImage
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.GlideApp
import com.dallaren.joyn.utils.ValidationHandler
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.NoteViewModel
import com.dallaren.joyn.views.JoynTextView
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class PartnerNoteEditFragment : FullscreenFragment(R.layout.partner_note_edit_fragment), PhotoClickListener {

    private lateinit var model: NoteViewModel
    private lateinit var adapter: NotesPhotoRecyclerAdapter

    override val titleRes = R.string.Notes_tile_view_title_text

    /**
     * Absolute path of the file the camera writes into. It is set in createImageFile, saved under
     * PHOTO_PATH, and read when REQUEST_TAKE_PHOTO returns. It is null until a capture starts.
     */
    private var mCurrentPhotoPath: String? = null

    /**
     * Runs after onViewCreated, so adapter is already set when the observer below first fires with
     * the current value.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The camera's file outlives a recreation of the process while the camera app is open.
        savedInstanceState?.let { mCurrentPhotoPath = it.getString(PHOTO_PATH) }

        // Arguments come from newInstance. A missing "uuid" fails here, while a missing tileId
        // falls back to -1.
        val partnerId = UUID.fromString(arguments!!.getString("uuid"))
        val tileId = arguments!!.getInt("tileId", -1)

        // Scoping to the activity keeps the ViewModel and its note for as long as the activity
        // lives, not just this fragment.
        model = ViewModelProviders.of(activity!!,
                NoteViewModel.factory(activity!!, partnerId, tileId))
                .get(NoteViewModel::class.java)

        // A null note means a new one: the date is hidden and the grid is emptied. setText on the
        // fields fires the MaxLengthTextWatchers, so loaded text is also passed back to setHeader
        // and setBody.
        model.currentNote.observe(this, Observer<Note> { note ->
            if (note === null) {
                view!!.findViewById<JoynTextView>(R.id.txtDate).visibility = View.GONE
                (activity as AppCompatActivity).supportActionBar!!.setTitle(getString(R.string.Notes_tile_new_title_text))
                adapter.setList(null)
            } else {
                (activity as AppCompatActivity).supportActionBar!!.setTitle(getString(R.string.Notes_tile_view_title_text))
                view!!.findViewById<EditText>(R.id.txtHeader)
                        .setText(note.HeaderText)
                view!!.findViewById<EditText>(R.id.txtBody)
                        .setText(note.BodyText)

                // Without a modified time, the date view keeps whatever it showed before.
                if (note.LastModifiedAtUtc != null) {
                    val format = SimpleDateFormat("dd-MM-yyy HH:mm", Locale.getDefault())
                    view!!.findViewById<JoynTextView>(R.id.txtDate).text = format.format(note.LastModifiedAtUtc)
                }

                adapter.setList(note.NoteImages)
            }

            // Re-runs onPrepareOptionsMenu so the delete item appears once the note has a non-zero
            // Id.
            activity?.invalidateOptionsMenu()

        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each watcher sends every change to the model and flags text over the given limit.
        view!!.findViewById<EditText>(R.id.txtHeader).addTextChangedListener(MaxLengthTextWatcher({ model.setHeader(it) }, view!!.findViewById<EditText>(R.id.txtHeader), TITLE_MAX_LENGTH, context!!))
        view!!.findViewById<EditText>(R.id.txtBody).addTextChangedListener(MaxLengthTextWatcher({ model.setBody(it) }, view!!.findViewById<EditText>(R.id.txtBody), BODY_MAX_LENGTH, context!!))

        view!!.findViewById<FloatingActionButton>(R.id.btnAddPhoto).setOnClickListener {
            AlertDialog.Builder(context!!)
                    .setMessage(R.string.Notes_tile_photo_addialog_title)
                    .setPositiveButton(R.string.Notes_tile_photo_addialog_newphoto) { dialog, which ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23 and up the camera permission is asked at run time. The
                            // request reuses REQUEST_GALLERY_PHOTO, the code that
                            // onRequestPermissionsResult checks before starting the camera once
                            // the permission is granted.
                            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), REQUEST_GALLERY_PHOTO)
                                return@setPositiveButton
                            }
                        }

                        dispatchTakePictureIntent()
                    }
                    .setNegativeButton(R.string.Notes_tile_photo_addialog_browse) { dialog, which ->
                        pickImageFromGallery()
                    }
                    .show()
        }


        // Three thumbnails per row. The fragment receives taps through PhotoClickListener.
        view.findViewById<RecyclerView>(R.id.rvPhotos).let {
            it.layoutManager = GridLayoutManager(activity, 3)
            adapter = NotesPhotoRecyclerAdapter(activity!!)
                    .apply {
                        setPhotoClickListener(this@PartnerNoteEditFragment)
                    }
            it.adapter = adapter
        }


        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        this.setHasOptionsMenu(true)

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.delete, menu)

        // The !! holds because the item is only visible while currentNote has a non-zero Id. The
        // lambda's value, removeNote's result, tells the menu whether the click was handled.
        menu.findItem(R.id.delete).setOnMenuItemClickListener {

            (activity as NotesActivity).removeNote(model.currentNote.value!!)

        }
    }


    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // A note whose id is 0, or no note yet, gets no delete item.
        menu.findItem(R.id.delete).setVisible((model.currentNote.value?.Id ?: 0) != 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // May store null when no capture has started.
        outState.putString(PHOTO_PATH, mCurrentPhotoPath)
    }

    /**
     * position indexes the adapter's current list, which is the note's NoteImages.
     */
    override fun onItemClick(view: View, position: Int) {
        (activity as NotesActivity).showImage(adapter.getItem(position))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // The camera writes to the file given in EXTRA_OUTPUT, so its result is rebuilt from the
        // saved path as a file Uri rather than read from data. The gallery returns a content Uri
        // in data. Other request codes are ignored.
        val selectedImage = when(requestCode) {
            REQUEST_TAKE_PHOTO -> Uri.fromFile(File(mCurrentPhotoPath!!))
            REQUEST_GALLERY_PHOTO -> data!!.data
            else -> return
        }

        model.addImageToNoteAndSave(selectedImage)
    }


    /**
     * Creates an empty .jpg named "photo" plus a generated number in the app's external Pictures
     * directory. Its path is recorded before the camera starts, so the result can find the file
     * even after the process is recreated.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name

        val storageDir = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                "photo",  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
        )

        // Remember the path so the taken photo can be picked up in onActivityResult
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * Starts the camera only if some app handles ACTION_IMAGE_CAPTURE. Otherwise, or if the file
     * cannot be created, the tap does nothing.
     */
    internal fun dispatchTakePictureIntent() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // No file to capture into; the camera is not started
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    // The camera app is handed a content Uri from FileProvider rather than the raw
                    // path. The authority must match a provider declared for the package, or
                    // getUriForFile throws, which ErrorHandler shows.
                    val photoURI = FileProvider.getUriForFile(activity!!,
                            activity!!.packageName + ".fileprovider",
                            photoFile)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                } catch (e: Exception) {
                    ErrorHandler.show(e)
                }

            }
        }
    }

    /**
     * The picked image's content Uri comes back in data under REQUEST_GALLERY_PHOTO.
     */
    internal fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, REQUEST_GALLERY_PHOTO)
    }

    /**
     * Shows note thumbnails in the grid; the whole list is replaced through setList.
     */
    class NotesPhotoRecyclerAdapter(context: Context) : RecyclerView.Adapter<NotesPhotoRecyclerAdapter.NotesPhotoViewHolder>() {

        private val glide: RequestManager = GlideApp.with(context)

        /**
         * Null means no note. getItemCount then returns 0, so the grid never binds a row against
         * it.
         */
        private var noteImages: List<NoteImage>? = null

        private val layoutInflater = LayoutInflater.from(context)

        private var photoClickListener: PhotoClickListener? = null


        internal fun setList(value: List<NoteImage>?) {
            noteImages = value
            // The whole grid is redrawn, since the new list may share nothing with the old.
            notifyDataSetChanged()
        }

        internal fun setPhotoClickListener(listener: PhotoClickListener) {
            photoClickListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotesPhotoViewHolder {
            layoutInflater.inflate(R.layout.partner_note_photo_listitem, parent, false).let {
                return NotesPhotoViewHolder(it)
            }
        }

        override fun onBindViewHolder(holder: NotesPhotoViewHolder, position: Int) {
            val imageUrl = noteImages!![position].ThumbnailUrl

            // Glide caches the thumbnail on disk with its automatic strategy and cross-fades it
            // in.
            glide.load(imageUrl)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .transition(DrawableTransitionOptions().crossFade())
                    .into(holder.photo)
        }

        override fun getItemCount(): Int {
            return noteImages?.size ?: 0
        }


        fun getItem(pos: Int): NoteImage {
            return noteImages!![pos]
        }


        /**
         * Inner so the click handler can reach the adapter's photoClickListener.
         */
        inner class NotesPhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var photo: ImageView

            init {
                itemView.setOnClickListener {
                    // adapterPosition is read at click time, so it reflects the item's current
                    // place rather than the one it was bound at.
                    photoClickListener?.onItemClick(it, adapterPosition)
                }
                photo = itemView.findViewById(R.id.photo)
            }
        }

    }

    /**
     * Returns true to keep the screen open and false to let back proceed. Lengths are re-checked,
     * and errors set or cleared, only when the model reports changes; otherwise any error left by
     * a MaxLengthTextWatcher still counts. The message's %count% becomes 2000 for the body and 100
     * for the header.
     */
    fun onBackPressed(): Boolean {

        if (model.hasChanges) {

            if (ValidationHandler.validateTextLength(view!!.findViewById<EditText>(R.id.txtBody).text.toString(), BODY_MAX_LENGTH)) {
                view!!.findViewById<EditText>(R.id.txtBody).setError(null)
            } else {
                view!!.findViewById<EditText>(R.id.txtBody).setError(resources.getString(R.string.error_text_length_static_forms).replace("%count%", BODY_MAX_LENGTH.toString()))
            }

            if (ValidationHandler.validateTextLength(view!!.findViewById<EditText>(R.id.txtHeader).text.toString(), TITLE_MAX_LENGTH)) {
                view!!.findViewById<EditText>(R.id.txtHeader).setError(null)
            } else {
                view!!.findViewById<EditText>(R.id.txtHeader).setError(resources.getString(R.string.error_text_length_static_forms).replace("%count%", TITLE_MAX_LENGTH.toString()))
            }

        }

        // Saving runs whenever neither field shows an error, even if nothing changed.
        if (view!!.findViewById<EditText>(R.id.txtBody).getError() === null && view!!.findViewById<EditText>(R.id.txtHeader).getError() === null) {
            saveNote()
            return false
        } else if (view!!.findViewById<EditText>(R.id.txtBody).getError() != null || view!!.findViewById<EditText>(R.id.txtHeader).getError() != null) {
            Toast.makeText(context, resources.getString(R.string.validation_error), Toast.LENGTH_LONG).show()
            return true
        }

        return false
    }

    private fun saveNote() {
        model.saveNote()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the camera permission request is handled; any other code passes without action.
        when (requestCode) {
            REQUEST_GALLERY_PHOTO -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent()
                }
                return
            }
        }
    }

    /**
     * Reports every edit to onEdit and flags text that is too long. For example, with maxLength 100,
     * a trimmed length of 101 shows the error with "%count%" replaced by 100.
     */
    class MaxLengthTextWatcher(private val onEdit: (String) -> Unit, view: EditText, val maxLength: Int, val context: Context) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        /**
         * Reads the field's own text, trimmed, so surrounding spaces do not count. For example,
         * 100 characters plus a trailing space passes a limit of 100. The error is only set here,
         * never cleared, so it stays until onBackPressed re-validates.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val chars = view.text.toString().trim().toCharArray()

            if (chars.size > maxLength) {
                view.setError(context.resources.getString(R.string.error_text_length_static_forms).replace("%count%", maxLength.toString()))
            }
        }

        override fun afterTextChanged(s: Editable) {
            // Receives the untrimmed text.
            onEdit(s.toString())
        }

        /**
         * Keeps the constructor's field so onTextChanged can read it.
         */
        val view: EditText = view
    }

    companion object {

        /**
         * These keys must match the ones read in onActivityCreated.
         */
        @JvmStatic
        fun newInstance(partnerId: UUID, tileId: Int): PartnerNoteEditFragment =
                PartnerNoteEditFragment().withArgs(
                        "uuid" to partnerId.toString(),
                        "tileId" to tileId)

        const val TAG = "PartnerNoteEditFragment"
        const val NOTE = "Note"
        /**
         * Bundle key for mCurrentPhotoPath.
         */
        private const val PHOTO_PATH = "photoPath"

        /**
         * These codes tell the two onActivityResult sources apart; REQUEST_GALLERY_PHOTO also tags
         * the camera permission request.
         */
        const val REQUEST_TAKE_PHOTO = 0
        const val REQUEST_GALLERY_PHOTO = 1

        /**
         * Character limits shared by the watchers and onBackPressed.
         */
        const val BODY_MAX_LENGTH = 2000
        const val TITLE_MAX_LENGTH = 100
    }
}
