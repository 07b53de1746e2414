/*
 * Lists a user's email addresses and adds one extra last row for adding an email. getItemViewType
 * picks a view type from the row's position and the email's flags, and onCreateViewHolder inflates
 * a different layout for each type. onBindViewHolder fills in the address and sets click
 * listeners. Tapping an email opens a popup menu chosen by the same flags, and the menu items send
 * that email to the callback. Tapping the last row calls onAddEmailClicked. If the callback is
 * null, all taps do nothing.
 */
package com.dallaren.joyn.ui.adapters

import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.UserEmail

class UserProfileEmailRecyclerAdapter(
    private val mItems: List<UserEmail>,
    private val mCallback: UserProfileEmailRecyclerAdapterCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values only need to be distinct from one another, because getItemViewType,
     * onCreateViewHolder and onBindViewHolder all switch on them.
     */
    companion object {
        const val TYPE_PRIMARY_EMAIL = 30
        const val TYPE_OTHER_EMAIL = 31
        const val TYPE_ADD_EMAIL = 32
        const val TYPE_UNVERIFIED_EMAIL = 33
    }

    interface UserProfileEmailRecyclerAdapterCallback {
        fun onAddEmailClicked()
        fun onOtherEmailClicked(item: UserEmail)
        fun onDeleteEmailClicked(item: UserEmail)
        fun onResendEmailClicked(item: UserEmail)
    }

    inner class EmailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var icon: ImageView? = view.findViewById<ImageView>(R.id.actionIcon)
        var title: TextView = view.findViewById<TextView>(R.id.title)
    }
    inner class AddEmailViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * A position equal to mItems.size is the extra add row: with two emails, positions 0 and 1 are
     * emails and position 2 is the add row. IsPrimary is checked before Verified, so a primary
     * email gets the primary type even if it is unverified.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            mItems.size -> TYPE_ADD_EMAIL
            else -> {
                val email = mItems[position]
                when {
                    email.IsPrimary -> TYPE_PRIMARY_EMAIL
                    email.Verified -> TYPE_OTHER_EMAIL
                    else -> TYPE_UNVERIFIED_EMAIL
                }
            }
        }
    }

    /**
     * Any value other than the four constants throws, which matches getItemViewType never
     * returning anything else.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        return when (viewType) {
            TYPE_PRIMARY_EMAIL -> {
                val view = LayoutInflater.from(context).inflate(R.layout.email_item_primary, parent, false)
                EmailViewHolder(view)
            }
            TYPE_OTHER_EMAIL -> {
                val view = LayoutInflater.from(context).inflate(R.layout.email_item_other, parent, false)
                EmailViewHolder(view)
            }
            TYPE_ADD_EMAIL -> {
                val view = LayoutInflater.from(context).inflate(R.layout.email_item_add, parent, false)
                AddEmailViewHolder(view)
            }
            TYPE_UNVERIFIED_EMAIL -> {
                val view = LayoutInflater.from(context).inflate(R.layout.email_item_unverified, parent, false)
                EmailViewHolder(view)
            }
            else -> throw IllegalArgumentException("unsupported viewType $viewType")
        }
    }

    /**
     * The count is one more than the number of emails, so an empty list still shows the add row at
     * position 0.
     */
    override fun getItemCount() = mItems.size + 1

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The type is computed again from the position, which gives the same result as the type
        // used to create this holder, so the casts below match the holder class that was built.
        when (getItemViewType(position)) {
            TYPE_PRIMARY_EMAIL -> {
                val primaryEmailItem = mItems[position]
                val emailHolder = viewHolder as EmailViewHolder
                emailHolder.title.text = primaryEmailItem.Email
                emailHolder.itemView.setOnClickListener {
                    showPopupEmail(emailHolder.itemView, primaryEmailItem)
                }
            }
            // Other and unverified emails are bound the same way and differ only in their inflated
            // layout and their popup menu.
            TYPE_OTHER_EMAIL, TYPE_UNVERIFIED_EMAIL -> {
                val emailItem = mItems[position]
                val emailHolder = viewHolder as EmailViewHolder
                emailHolder.title.text = emailItem.Email
                emailHolder.itemView.setOnClickListener {
                    showPopupEmail(emailHolder.itemView, emailItem)
                }
            }
            TYPE_ADD_EMAIL -> (viewHolder as AddEmailViewHolder).itemView.setOnClickListener { mCallback?.onAddEmailClicked() }
        }
    }

    private fun showPopupEmail(v: View, emailItem: UserEmail) {

        // Uses the same IsPrimary-then-Verified order as getItemViewType, so each row's menu
        // matches its layout.
        val menuRes = when {
            emailItem.IsPrimary -> R.menu.primary_email_menu
            emailItem.Verified -> R.menu.other_email_menu
            else -> R.menu.unverified_email_menu
        }

        PopupMenu(v.context, v, Gravity.END).apply {
            menuInflater.inflate(menuRes, menu)
            // With no callback, any menu selection is ignored. make_primary is sent to
            // onOtherEmailClicked.
            setOnMenuItemClickListener { item ->
                mCallback?.also { callback ->
                    when (item.itemId) {
                        R.id.delete_email -> callback.onDeleteEmailClicked(emailItem)
                        R.id.make_primary -> callback.onOtherEmailClicked(emailItem)
                        R.id.resend_email -> callback.onResendEmailClicked(emailItem)
                    }
                }
                // Returning false reports the menu click as not handled, even after a callback has
                // run.
                return@setOnMenuItemClickListener false
            }
            show()
        }
    }
}
