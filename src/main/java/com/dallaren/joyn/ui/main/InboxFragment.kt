/*
 * Shows stored inbox messages in a tabbed, pull-to-refresh list, filtered by message type and
 * optionally by one partner membership. Tab selection calls loadMessages, which swaps the observed
 * LiveData query on the message DAO, and each emitted list rebuilds the adapter and stops the
 * refresh spinner. A swipe requests a manual sync. A sync status listener, added in onViewCreated
 * and removed in onDestroyView, clears the spinner once the sync is no longer active.
 */
package com.dallaren.joyn.ui.main

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.ContentResolver
import android.content.Intent
import android.content.SyncStatusObserver
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.MenuItem
import android.view.View

import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.auth.getFirstAccount
import com.dallaren.joyn.data.db.MessageOffline
import com.dallaren.joyn.data.model.MembershipOfferAdmin.MessageTypeE
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.ui.message.MessagesRecyclerAdapter

class InboxFragment : FullscreenFragment(R.layout.inbox_fragment) {

  override val titleRes = R.string.Inbox_page_title_text

  /**
   * The query currently observed, kept so its observers can be removed before loadMessages
   * replaces it.
   */
  private var liveData: LiveData<List<MessageOffline>>? = null

  override val screenName = "tab:Inbox"

  /**
   * Home acts as back, other items go to super, and true is returned either way.
   */
  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    when (item?.itemId) {
      android.R.id.home -> activity?.onBackPressed()
      else -> super.onOptionsItemSelected(item)
    }
    return true
  }

  /**
   * Type most recently loaded; starts as ALL and may be replaced by the "type" argument on first
   * creation.
   */
  private var selectedType: MessageTypeE = MessageTypeE.ALL

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setHasOptionsMenu(true)
    if (savedInstanceState == null) {
      // Only on first creation: the argument is a MessageTypeE constant name such as "OFFER", and
      // ALL is used when it is missing; valueOf throws on a name that is not a constant.
      arguments?.let { selectedType = MessageTypeE.valueOf(it.getString("type", "ALL")) }
    }
    // The tab strip marks the type shown (ALL, OFFER and INFO are tabs 0 to 2).
    view.findViewById<TabLayout>(R.id.tabMessagesLayout).getTabAt(selectedType.value)?.select()

    // Padding of 58dp becomes pixels through the screen density, e.g. 116px at density 2.0.
    if (partnerMembershipId == ALL_PARTNERS) {
      view.setPadding(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58f, resources.displayMetrics).toInt(), 0, 0)
    }

    // The initial tab was selected before this listener was attached, so that selection does not
    // trigger a load here.
    view.findViewById<TabLayout>(R.id.tabMessagesLayout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
      override fun onTabReselected(tab: TabLayout.Tab?) {
      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {
      }

      override fun onTabSelected(tab: TabLayout.Tab?) {
        // Positions map 0 to ALL, 1 to OFFER and 2 to INFO; other positions do nothing.
        when (tab?.position) {
          0 -> {
            Log.logEvent(LogEvent.EVENT_TAB_INBOX_TAB_ALL)
            loadMessages(MessageTypeE.ALL)
          }
          1 -> {
            Log.logEvent(LogEvent.EVENT_TAB_INBOX_TAB_OFFERS)
            loadMessages(MessageTypeE.OFFER)
          }
          2 -> {
            Log.logEvent(LogEvent.EVENT_TAB_INBOX_TAB_MESSAGES)
            loadMessages(MessageTypeE.INFO)
          }
        }
      }
    })

    // Explicit first load, since the initial tab selection happened before the listener existed.
    loadMessages(selectedType)

    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
      // Sync of the first account on this authority; the spinner is stopped by the status observer
      // or by the next data emission.
      ContentResolver.requestSync(
        getFirstAccount(context!!),
        "com.dallaren.joyn.datasync.provider",
        Bundle().apply {
          putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
        }
      )
    }

    view.findViewById<RecyclerView>(R.id.messageList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      }
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Pull-to-refresh is only allowed while the list is at its top
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          // canScrollVertically(-1) is true while rows remain above, so refresh is disabled then.
          requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isEnabled = !recyclerView.canScrollVertically(-1)
        }
      }
    })

    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeColors(ContextCompat.getColor(context!!, R.color.colorAccent))

    // The returned handle is kept so onDestroyView can unregister it.
    syncObserver = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
        InboxSyncStatusObserver())
  }

  private var syncObserver: Any? = null
  override fun onDestroyView() {
    ContentResolver.removeStatusChangeListener(syncObserver)
    super.onDestroyView()
  }

  private fun loadMessages(type: MessageTypeE) {
    selectedType = type
    // Observers owned by this fragment are dropped so the previous query stops pushing lists into
    // the view.
    liveData?.removeObservers(this)
    val messageDao = JoynApp.db.messageDao
    // A partner id of -1 selects the all-partner query; ALL and OFFER have their own DAO methods,
    // and other types pass the type, e.g. INFO for partner 7 calls getForPartner(7, INFO).
    liveData = when(type) {
      MessageTypeE.ALL -> partnerMembershipId.let { membershipId ->
        when (membershipId) {
          ALL_PARTNERS -> messageDao.getAllMessages()
          else -> messageDao.getAllForPartner(membershipId)
        }
      }
      MessageTypeE.OFFER -> partnerMembershipId.let { membershipId ->
        when (membershipId) {
          ALL_PARTNERS -> messageDao.getAllOffers()
          else -> messageDao.getOffersForPartner(membershipId)
        }
      }
      else -> partnerMembershipId.let { membershipId ->
        when (membershipId) {
          ALL_PARTNERS -> messageDao.getAllMessages(type)
          else -> messageDao.getForPartner(membershipId, type)
        }
      }
    }

    // Bound to the fragment lifecycle; null lists are ignored.
    liveData!!.observe(this, Observer<List<MessageOffline>> { messageOffers ->
      messageOffers?.let {
        displayMessages(it)
      }
    })

  }

  private fun displayMessages(messages: List<MessageOffline>) {
    requireView().findViewById<RecyclerView>(R.id.messageList).layoutManager = LinearLayoutManager(context)
    // A fresh adapter is built on each emission from a mutable copy; none is set while the
    // activity is null.
    requireView().findViewById<RecyclerView>(R.id.messageList).adapter = activity?.let { MessagesRecyclerAdapter(messages.toMutableList(), it) }
    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
  }

  /**
   * Read once from the Intent.EXTRA_UID argument, -1 when absent; the cast fails if another type
   * was stored.
   */
  private val partnerMembershipId: Int by lazy { (arguments?.get(Intent.EXTRA_UID) ?: ALL_PARTNERS) as Int }

  private inner class InboxSyncStatusObserver: SyncStatusObserver {
    override fun onStatusChanged(which: Int) {
      // Called on a sync framework thread: the view is reached on the main thread, while it exists.
      activity?.runOnUiThread {
        // Returns early once the view has been destroyed.
        val view = view ?: return@runOnUiThread
        when (which) {
          ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE -> {
            val account = getFirstAccount(view.context)
            // Only the end of a sync clears the spinner; start events leave it as is.
            if (!ContentResolver.isSyncActive(account, "com.dallaren.joyn.datasync.provider")) {
              view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
          }
        }
      }
    }
  }

  companion object {
    const val TAG = "InboxFragment"

    // No partner selected: messages of every partner are shown
    private const val ALL_PARTNERS = -1
  }
}
