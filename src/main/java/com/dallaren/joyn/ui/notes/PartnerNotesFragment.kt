/*
 * Shows a partner's notes in a list, lets the user swipe a note left to remove it with an undo
 * snackbar, and sends add and edit taps to the hosting NotesActivity. newInstance puts the partner
 * UUID as text and the tile id into the arguments, which onActivityCreated reads to get an
 * activity-scoped NoteViewModel. Each emission of the model's notes builds a fresh
 * NotesRecyclerAdapter over a copy of the list, while an error emission switches the screen to the
 * no-internet layout. A swipe removes the note from the adapter at once, but the model is asked to
 * delete it only when the snackbar is dismissed by anything other than its undo action.
 * onViewCreated must run before the observers fire, since displayNotes and initiateRemove use the
 * recyclerView and root it sets.
 */
package com.dallaren.joyn.ui.notes

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Note
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.GlideApp
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.NoteViewModel
import com.dallaren.joyn.views.JoynTextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class PartnerNotesFragment : FullscreenFragment(R.layout.partner_notes_fragment) {
    companion object {
        @JvmStatic
        fun newInstance(partnerId: UUID, tileId: Int): PartnerNotesFragment {
            // The UUID is stored as text and parsed back with UUID.fromString in
            // onActivityCreated, so both keys must match the ones read there.
            return PartnerNotesFragment().withArgs("uuid" to "$partnerId", "tileId" to tileId)
        }
    }

    override
    val titleRes: Int = R.string.Notes_tile_page_title_text
    private lateinit var recyclerView: RecyclerView
    /**
     * Parent of the list, used as the anchor view for the undo snackbar.
     */
    private lateinit var root: View
    private var error: Snackbar? = null
    /**
     * Set in onActivityCreated; initiateRemove relies on it later, when the snackbar is dismissed.
     */
    private lateinit var model: NoteViewModel

    /**
     * Set up the note view model for the partner uuid and observe its notes and errors
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        arguments!!.let {
            val uuid = UUID.fromString(it.getString("uuid"))
            // A missing tileId falls back to -1 before it is passed to the view model factory.
            val tileId = it.getInt("tileId", -1)

            // Scoped to the activity, so other fragments of the same activity that ask for
            // NoteViewModel get this same instance with its partner and tile.
            model = ViewModelProviders.of(activity!!,
                NoteViewModel.factory(activity!!, uuid, tileId))
                .get(NoteViewModel::class.java)

            with(model) {
                notes.observe(this@PartnerNotesFragment, Observer { displayNotes(it) })
                // Any error, whatever its value, hides the add button and shows the no-internet
                // layout, whose button goes back; view!! holds because onActivityCreated runs
                // after onViewCreated.
                lastError.observe(this@PartnerNotesFragment, Observer {
                    this@PartnerNotesFragment.view!!.findViewById<View>(R.id.noInternetHolderLayout).visibility = View.VISIBLE
                    this@PartnerNotesFragment.view!!.findViewById<FloatingActionButton>(R.id.btnAdd).visibility = View.GONE
                    this@PartnerNotesFragment.view!!.findViewById<MaterialButton>(R.id.goBackButton).setOnClickListener {
                        this@PartnerNotesFragment.activity?.onBackPressed()
                    }
                })
            }
        }
    }

    /**
     * Prepare floating button for adding and set up RecyclerView
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.notesList)
        // The host activity must be a NotesActivity, or this cast throws when the button is
        // tapped.
        view.findViewById<View>(R.id.btnAdd).setOnClickListener {
            (activity as NotesActivity).createNewNote()
        }
        root = recyclerView.parent as View
    }

    private fun displayNotes(list: List<Note>?) {
        // A null list shows as empty, and the copy keeps the adapter's removals from touching the
        // list held by the model.
        recyclerView.adapter = NotesRecyclerAdapter(ArrayList(list
            ?: emptyList()), editNote = {
            (activity as NotesActivity).editNote(it)
        })
        setUpItemTouchHelper()
    }

    /**
     * Support horizontal swipe on list items and display undo on removal
     */
    private fun setUpItemTouchHelper() {

        // No drag directions are enabled and only a left swipe is.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Reordering is not supported, so every drag move is refused.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                val position = viewHolder.adapterPosition
                // The adapter's own list: notes removed while an undo is pending are no longer in it.
                val item = (recyclerView.adapter as NotesRecyclerAdapter).getItem(position)
                initiateRemove(item)
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Initiate removal of note item and display undo snackbar
     *
     * @param note Note to be removed
     */
    fun initiateRemove(note: Note) {
        val adapter = recyclerView.adapter as NotesRecyclerAdapter
        adapter.remove(note)

        val snackbar = Snackbar
            .make(root, getString(R.string.Generic_item_remove, note.HeaderText), Snackbar.LENGTH_LONG)
            .setAction(R.string.Generic_undo) {
                adapter.restore()
            }
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                // A timeout, a swipe of the snackbar, or a newer snackbar replacing this one all
                // commit the deletion. For example, swiping note A and then note B quickly deletes
                // A. Only pressing undo skips the deletion.
                if (event != DISMISS_EVENT_ACTION) {
                    model.removeNote(note)
                }
            }
        })

        snackbar.show()

    }

    /**
     * Holds its own mutable copy of the notes so swipes can remove and undo rows locally; only one
     * removed note and its index are kept for undo.
     */
    class NotesRecyclerAdapter(items: List<Note>,
                               private val editNote: (Note) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var dateFormatter = SimpleDateFormat("dd-MM-yyy  HH:mm",
            Locale.getDefault())
        private var mItems: MutableList<Note>
        private var undoPosition = -1
        private var undo: Note? = null

        init {
            this.mItems = ArrayList(items)
        }

        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): RecyclerView.ViewHolder {

            return NoteViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.note_item, parent, false))
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val item = mItems[position]

            (viewHolder as NoteViewHolder).run {
                item.LastModifiedAtUtc?.let {
                    // The date is written only when LastModifiedAtUtc is present.
                    date.text = dateFormatter.format(it)
                }
                this.title.text = item.HeaderText
                this.ingress.text = item.BodyText

                // Only the first image's thumbnail is loaded; firstOrNull yields a null model when
                // the note has no images.
                GlideApp.with(itemView)
                    .load(item.NoteImages.firstOrNull()?.ThumbnailUrl)
                    .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .transition(DrawableTransitionOptions().crossFade())
                    .into(image)

                // Set on every bind so a click edits the note currently shown in this recycled
                // holder.
                itemView.setOnClickListener {
                    editNote.invoke(item)
                }
            }
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        internal fun getItem(position: Int) = mItems[position]

        /**
         * The index is taken before removal so notifyItemRemoved gets the old row. Removing B from
         * [A, B, C] stores 1 and leaves [A, C]. A later remove overwrites the saved note and
         * index.
         */
        fun remove(note: Note) {
            undo = note
            undoPosition = mItems.indexOf(note)
            mItems.remove(note)
            notifyItemRemoved(undoPosition)
        }

        /**
         * Puts the saved note back at its old index, so after the example in remove the list is
         * [A, B, C] again; does nothing if no note was removed.
         */
        internal fun restore() {
            undo?.run {
                mItems.add(undoPosition, this)
                notifyItemInserted(undoPosition)
            }
        }

        /**
         * Caches the note_item views, looked up once per inflated row.
         */
        class NoteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var image: ImageView = view.findViewById(R.id.logo)
            var title: JoynTextView = view.findViewById(R.id.title)
            var ingress: JoynTextView = view.findViewById(R.id.ingress)
            var date: JoynTextView = view.findViewById(R.id.dateMessageLabel)
        }
    }
}
