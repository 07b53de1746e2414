/*
 * Holds the notes for one connection and tile, plus the note being edited, in LiveData that
 * screens observe. Construction fetches the note list at once. setHeader and setBody change the
 * current note in place and mark unsaved edits; saveNote then creates or updates it on the server.
 * Every successful server reply becomes the new current note and is merged into the list by Id.
 * Lists are often changed in place, then the same object is assigned back so observers get
 * notified.
 */
package com.dallaren.joyn.viewmodel

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.net.Uri

import com.dallaren.joyn.data.model.Note
import com.dallaren.joyn.data.model.NoteImage
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.getBase64

import io.reactivex.Single

import java.util.Date
import java.util.UUID

class NoteViewModel private constructor(app: Application, private val connectionUUID: UUID, private val tileId: Int) : BaseViewModel(app) {
    val notes = MediatorLiveData<MutableList<Note>>()
    val currentNote = MediatorLiveData<Note>()

    companion object {
        @JvmStatic
        fun factory(activity: Activity, connectionUUID: UUID, tileId: Int) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return NoteViewModel(activity.application, connectionUUID, tileId) as T
            }
        }
    }

    /**
     * Set to true by setHeader or setBody only when the text really changes; cleared when a save
     * starts or when an image save succeeds.
     */
    var hasChanges = false
        private set

    init {
        loadNotes()
    }

    fun setHeader(value: String) {
        val note = currentNote.value ?: return
        // A blank value against a null or blank stored header is not a change, so an empty field
        // over a null header leaves hasChanges false.
        if (value.isBlank() && note.HeaderText.isNullOrBlank()) return
        if (note.HeaderText != value) {
            currentNote.value!!.HeaderText = value
            hasChanges = true
        }
    }

    fun setBody(value: String) {
        val note = currentNote.value ?: return
        if (value.isBlank() && note.BodyText.isNullOrBlank()) return
        if (note.BodyText != value) {
            currentNote.value!!.BodyText = value
            hasChanges = true
        }
    }

    private fun loadNotes() {
        // The result is copied into a mutable list so later removes and inserts can change it in
        // place.
        disposable.add(api.getNotes(connectionUUID)
                .applySchedulers()
                .subscribe({ list ->
                    notes.value = list.toMutableList()
                }, { showError(it) }))
    }

    fun removeNote(note: Note) {
        disposable.add(api.deleteNote(note.Id)
                .applySchedulers()
                .subscribe({
                    // Removes by equality, then assigns the same list back to notify observers.
                    notes.value = notes.value?.run {
                        remove(note)
                        this
                    }
                }, {
                    // Re-emits the unchanged list so observers redraw it even though the delete
                    // failed.
                    notes.value = notes.value
                    showError(it)
                }))
    }

    private fun updateNote() {
        // Cleared before the request, so edits made while it is in flight mark the note as changed
        // again.
        hasChanges = false
        disposable.add(api
                .updateNote(currentNote.value!!)
                .applySchedulers()
                .subscribe({
                    currentNote.value = it
                    updateOrInsert(it)
                }, { showError(it) }))
    }

    fun saveNote() {
        // Id 0 marks a note the server has not stored yet; currentNote must be set first.
        if (currentNote.value!!.Id != 0) {
            updateNote()
        } else {
            createNote()
        }
    }

    private fun createNote() {
        hasChanges = false
        // Only header and body are sent, with fresh timestamps and an empty image list; the
        // server's reply supplies the real Id.
        disposable.add(api.createNote(
                Note(
                        Id = 0,
                        ReferenceId = connectionUUID,
                        TileId = tileId,
                        HeaderText = currentNote.value!!.HeaderText,
                        BodyText = currentNote.value!!.BodyText,
                        CreatedAtUtc = Date(),
                        LastModifiedAtUtc = Date(),
                        NoteImages = mutableListOf()
                )
        )
                .applySchedulers()
                .subscribe({
                    currentNote.value = it
                    updateOrInsert(it)
                }, {
                    showError(it)
                }))
    }

    fun removeImage(noteImage: NoteImage) {
        disposable.add(api.deleteImage(currentNote.value!!.Id, noteImage.Id!!)
                .applySchedulers()
                .subscribe({
                    // Images are matched by FileName and Url, not by identity, and the loop stops
                    // at the first match right after removing it.
                    currentNote.value!!.NoteImages.run {
                        for (image in this) {
                            if (image.FileName == noteImage.FileName && image.Url == noteImage.Url) {
                                remove(image)
                                break
                            }
                        }
                    }
                    currentNote.value = currentNote.value
                }, {
                    showError(it)
                }))
    }

    fun addImageToNoteAndSave(photoURI: Uri) {
        Analytics.log("add_photo_to_notes")
        // Encoding, appending the image and the update request run as one chain; hasChanges is
        // cleared only if the update succeeds.
        disposable.add(Single.fromCallable { getBase64(photoURI, getApplication<Application>()) }
                .map { addImageToNoteAndSave(it, photoURI.toString()) }
                .flatMap { api.updateNote(it) }
                .applySchedulers()
                .subscribe({
                    hasChanges = false
                    currentNote.value = it
                    updateOrInsert(it)
                }, {
                    showError(it)
                }))
    }

    private fun addImageToNoteAndSave(base64Image: String, inFile: String?): Note {
        val fileName = if (inFile?.endsWith(".jpg") == false) "$inFile.jpg" else inFile
        // A null Id marks an image the server has not stored; the content is sent inline as a
        // base64 data URI.
        val image = NoteImage(null, fileName, ".jpg", "", "", "data:image/jpg;base64,$base64Image")
        currentNote.value!!.NoteImages.add(image)
        return currentNote.value!!
    }

    private fun updateOrInsert(note: Note){
        // Needs notes to be loaded already; replaces the entry with the same Id, or appends it,
        // then re-emits the list.
        val index = notes.value!!.indexOfFirst { it.Id == note.Id }
        if (index != -1) {
            notes.value!![index] = note
        } else {
            notes.value!!.add(note)
        }
        notes.value = notes.value
    }
}
