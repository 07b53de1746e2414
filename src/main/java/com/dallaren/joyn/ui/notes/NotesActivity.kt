/*
 * Hosts the notes screens for one partner UUID and tile id, swapping each fragment into
 * android.R.id.content and adding it to the back stack. The NoteViewModel is built with a factory
 * keyed on those two values. Fragments that fetch it from this activity get the same instance.
 * That is how editNote and createNewNote hand the chosen note to the edit screen. Back handling
 * finishes the activity once only the first fragment is left and lets the edit fragment consume
 * back presses.
 */
package com.dallaren.joyn.ui.notes

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import java.util.UUID

import com.dallaren.joyn.data.model.Note
import com.dallaren.joyn.data.model.NoteImage
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.withExtras
import com.dallaren.joyn.viewmodel.NoteViewModel

class NotesActivity : BaseActivity() {

    companion object {
        public const val PARTNER_ID = "uuid"
        public const val TILE_ID = "tileId"

        @JvmStatic
        fun makeIntent(context: Context, partnerId: UUID, tileId: Int): Intent {
            return Intent(context, NotesActivity::class.java).withExtras(
                PARTNER_ID to partnerId,
                TILE_ID to tileId
            )
        }
    }

    /**
     * An intent without this extra makes the cast fail on first access, so the activity must be
     * started with makeIntent.
     */
    private val uuid: UUID by lazy {
        intent.extras?.get(PARTNER_ID) as UUID
    }

    /**
     * A missing tile id falls back to -1.
     */
    private val tileId: Int by lazy {
        (intent.extras?.get(TILE_ID) ?: -1) as Int
    }

    private lateinit var model: NoteViewModel

    /**
     * Home maps to the back handling below; false is returned in every case, and the result of
     * super is discarded.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed();
            else -> super.onOptionsItemSelected(item)
        }
        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = supportFragmentManager
        model = ViewModelProviders.of(this, NoteViewModel.factory(this, uuid, tileId)).get(NoteViewModel::class.java)

        // The list fragment is added only on a fresh start, since a recreated activity already has
        // its fragment restored. Because it goes onto the back stack, the count is 1 while the
        // list shows.
        if (fm.findFragmentById(android.R.id.content) == null) {
            val fragment = PartnerNotesFragment.newInstance(uuid, tileId)
            fm.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit()
        }
    }

    fun editNote(note: Note) {
        // The note is set before the transaction so the edit fragment can read it from the shared
        // model.
        model.currentNote.value = note
        this.supportFragmentManager.beginTransaction().replace(android.R.id.content, PartnerNoteEditFragment.newInstance(uuid, tileId))
            .addToBackStack("PartnerNoteEditFragment").commit()
    }

    fun createNewNote() {
        // A new note is the one built with 0 as its first argument plus the current partner and
        // tile.
        model.currentNote.value = Note(0, uuid, tileId)
        this.supportFragmentManager.beginTransaction().replace(android.R.id.content, PartnerNoteEditFragment.newInstance(uuid, tileId))
            .addToBackStack("PartnerNoteEditFragment").commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // With any back stack entries, up behaves like back.
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed();
            return false;
        }
        return super.onSupportNavigateUp()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are passed on to whichever fragment is currently shown.
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content)
        fragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        var fragment = fm.findFragmentById(android.R.id.content)
        // For example, with only the list fragment on the stack the count is 1, so the activity
        // finishes instead of popping to an empty container.
        if (fm.backStackEntryCount == 1) {
            finish()
            return
        }
        // The edit fragment returns true when it handles back itself.
        if ((fragment is PartnerNoteEditFragment) && fragment.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    fun showImage(img: NoteImage) {
        val fragment = FullscreenImageFragment.newInstance(img)
        // This entry reuses the edit screen's back stack name.
        this.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment)
            .addToBackStack("PartnerNoteEditFragment").commit()
    }

    public fun removeNote(value: Note): Boolean {
        // The immediate pop makes the list fragment current right away, so initiateRemove can run
        // on it. If something else is on top, nothing is removed, but true is still returned.
        supportFragmentManager
            .popBackStackImmediate()
        val currentFragment = supportFragmentManager.findFragmentById(android.R.id.content)
        if (currentFragment is PartnerNotesFragment) {
            currentFragment.initiateRemove(value)
        }
        return true
    }

}
