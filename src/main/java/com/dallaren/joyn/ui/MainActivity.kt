/*
 * Hosts the app's three bottom tabs (home carousel, messages inbox, profile) in a FragmentTabHost
 * and routes incoming links either straight to a card or through Firebase Dynamic Links. onCreate
 * builds the tabs and registers the push token for a signed-in account. It then reads the intent's
 * extra and URI path to open a card, its benefits, or a membership sign-up page. When no local
 * card matches, the card lookups fall back to fetching the membership from the API. onResume
 * checks the session on every resume: it sends users without data to signup, asks for terms
 * approval, binds the unread count to the inbox badge, and may start the tutorial or location
 * tracking. The tabs must be built before the first resume, because building them is what assigns
 * messagesBadge.
 */
package com.dallaren.joyn.ui

import android.Manifest
import android.accounts.Account
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTabHost
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TabHost

import berlin.volders.badger.BadgeShape
import berlin.volders.badger.Badger
import berlin.volders.badger.CountBadge

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.iid.FirebaseInstanceId
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.auth.getFirstAccount
import com.dallaren.joyn.auth.getUserData
import com.dallaren.joyn.auth.logOutUser
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.DeviceActivityRequest
import com.dallaren.joyn.data.model.FluxloopMetadata
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.ui.main.CarouselFragment
import com.dallaren.joyn.ui.main.InboxFragment
import com.dallaren.joyn.ui.main.UserAccountHomeFragment
import com.dallaren.joyn.ui.membership.AddMembershipActivity
import com.dallaren.joyn.ui.membership.AddMembershipListActivity
import com.dallaren.joyn.ui.message.MessageWebViewActivity
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.ui.signin.SignupActivity
import com.dallaren.joyn.ui.support.DialogEventListener
import com.dallaren.joyn.ui.support.FeedbackPopUpFragment
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.RatingDialogHelper
import com.dallaren.joyn.utils.RatingDialogHelper.FeedbackType
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.closeKeyboard
import com.dallaren.joyn.views.JoynTextView
import com.calnevia.sdk.Pure

import java.util.UUID

import kotlinx.android.synthetic.main.main.*

import me.leolin.shortcutbadger.ShortcutBadger

import timber.log.Timber

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

class MainActivity : BaseActivity(), DialogEventListener {

    /**
     * Assigned only in getTabIndicator while the inbox tab is built during onCreate. The
     * unread-count observer in onResume writes to it, so it must be set before the first resume.
     */
    private lateinit var messagesBadge: CountBadge

    /**
     * Each constant's getIndex matches the position at which onCreate adds that tab: 0 for the
     * carousel, 1 for the inbox, 2 for the profile.
     */
    enum class Tab {
        CAROUSEL {
            override fun getIndex(): Int {
                return 0
            }
        },
        INBOX {
            override fun getIndex(): Int {
                return 1
            }
        },
        PROFILE {
            override fun getIndex(): Int {
                return 2
            }
        };

        abstract fun getIndex(): Int
    }

    companion object {

        /**
         * Request code for the terms screen launched from onResume. A cancelled result under this
         * code logs the user out in onActivityResult.
         */
        private const val TOC_REQUEST = 20001

        const val LOCATION_PERMISSION_REQUEST_CODE = 99
        const val CAMERA_PERMISSION_REQUEST_CODE = 1
        const val STORAGE_PERMISSION_REQUEST_CODE = 2

        /**
         * When this boolean extra is true, onCreate skips dynamic-link handling and treats the
         * intent URI as a direct card link.
         */
        const val ARG_IS_CARD = "isCard"
        /**
         * Int extra that onCreate reads as the starting tab index; when it is absent, tab 0 is
         * selected.
         */
        const val ARG_SELECTED_TAB = "selectedTab"

        fun create(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
        }
    }

    /**
     * Set by showFeedbackDialog and dismissed by the positive and negative feedback callbacks; it
     * stays null until the dialog has been shown once.
     */
    private var feedbackPopUpFragment: FeedbackPopUpFragment? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main)


        fab.setOnClickListener {
            Log.logEvent(LogEvent.EVENT_TAB_ADD_MEMBERSHIPS)
            startActivity(AddMembershipListActivity.create(this))
        }

        // setup must run before any addTab call. The order of the three addTab calls fixes the
        // indexes 0, 1 and 2 that onBackPressed, the tutorial and the message extra rely on.
        tabhost.setup(this, supportFragmentManager, android.R.id.tabcontent)
        tabhost.addTab(initTab("CarouselFragment", R.drawable.tab1),
            CarouselFragment::class.java, null)
        tabhost.addTab(initTab("InboxFragment", R.drawable.tab2),
            InboxFragment::class.java, null)
        tabhost.addTab(initTab("UserAccountHomeFragment", R.drawable.tab5),
            UserAccountHomeFragment::class.java, null)
        tabhost.tabWidget.dividerDrawable = null
        // A null account means no user is signed in. This gates push registration here and
        // dynamic-link handling below. The null saved state keeps the token from being sent again
        // when the activity is recreated.
        val firstAccount: Account? = getFirstAccount(this)
        if (firstAccount != null && savedInstanceState == null) {
            //register for push notifications only if authorized
            sendPushToken()
        }
        // The tab id drives three separate decisions: the add-membership button is visible only on
        // the carousel, the action bar shadow is hidden only on the inbox, and each tab logs its
        // own event.
        tabhost.setOnTabChangedListener { tabId ->
            when (tabId) {
                "CarouselFragment" -> {
                    Log.logEvent(LogEvent.EVENT_TAB_CAROUSEL)
                    fab.visibility = View.VISIBLE
                }
                else -> fab.visibility = View.GONE
            }
            when (tabId) {
                "InboxFragment" -> {
                    Log.logEvent(LogEvent.EVENT_TAB_INBOX)
                    toggleActionBarShadow(false)
                }
                else -> toggleActionBarShadow(true)
            }
            if (tabId == "UserAccountHomeFragment") {
                Log.logEvent(LogEvent.EVENT_TAB_PROFILE)
            }
        }

        if (intent.hasExtra(ARG_SELECTED_TAB)) {
            tabhost.currentTab = intent.getIntExtra(ARG_SELECTED_TAB, 0)
        } else {
            tabhost.currentTab = 0
        }

        // For example, a URI whose path contains membership under a host containing
        // messagesandoffers is not treated as a direct card link. Like any path without cards or
        // membership, it falls through to dynamic-link handling. The host!! asserts a host is
        // present whenever membership appears in the path.
        val data: Uri? = intent.data
        // card and membership links open the card directly, everything else goes through dynamic links
        if (!intent.getBooleanExtra(ARG_IS_CARD, false) &&
            !(data != null && (data.pathSegments
                .contains("cards") || (data.pathSegments.contains("membership") && !data.host!!
                .contains("messagesandoffers"))))
        ) {
            // Dynamic links are resolved only for a signed-in account; handleDynamicLink repeats
            // this check because onNewIntent also calls it.
            if (firstAccount != null) {
                handleDynamicLink(intent)
            }
        } else if (data != null) {
            // The second path segment is taken as the card id, so a path of /cards/abc yields
            // "abc". A last segment of benefitsTileDeepLink then picks the benefits route instead
            // of the plain card route.
            val cardId = data.pathSegments[1]
            if (cardId != null) {
                // The dialog is dismissed by whichever route below finishes, including the error
                // path of the membership request.
                val progressDialog = ProgressDialog(this)
                progressDialog.show()

                if (intent.data!!.lastPathSegment == "benefitsTileDeepLink") {

                    openBenefits(cardId, progressDialog)
                } else {
                    openCard(progressDialog, cardId)
                }
            }
        }
        // Requests a manual sync of the app's provider on every creation, whether or not an
        // account was found above.
        val account = getFirstAccount(this)
        val bundle = Bundle()
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
        ContentResolver.requestSync(account, "com.dallaren.joyn.datasync.provider", bundle)

    }

    /**
     * If the card is stored locally, this opens it on the benefits slider. Otherwise it looks up the
     * membership by the same id.
     */
    private fun openBenefits(cardId: String, progressDialog: ProgressDialog) {

        val card = DataManager.getCardByProvider(cardId)
        if (card != null) {
            progressDialog.dismiss()
            // The dialog is dismissed before CardActivity starts. The two extra flags tell it to
            // skip its entering animation and to open on benefits.
            startActivity(CardActivity.create(this,
                card.cardId,
                false,
                withoutEnteringAnim = true,
                withBenefitsDeeplink = true))
        } else {
            transferUserToPromotionPage(cardId, progressDialog)
        }
    }

    /**
     * id must be a UUID string, since UUID.fromString throws before the request is made.
     * doFinally dismisses the dialog on both success and error.
     */
    internal fun transferUserToPromotionPage(id: String, dialog: ProgressDialog) {
        // On success, the fetched membership is handed to AddMembershipActivity. On failure,
        // ErrorHandler shows the error and no screen opens.
        disposable.add(api.getMembership(UUID.fromString(id))
            .applySchedulers()
            .doFinally { dialog.dismiss() }
            .subscribe({ membershipForRegistration ->
                startActivity(AddMembershipActivity.create(this, membershipForRegistration))
            }, { throwable ->
                ErrorHandler.show(throwable)
            }))

    }

    /**
     * Links that arrive while the activity already exists skip onCreate's card-path checks and
     * always go through dynamic-link handling. The stored intent is not replaced here, so onResume
     * still reads the original one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            handleDynamicLink(it)
        }

    }

    /**
     * Resolves the intent with Firebase Dynamic Links and treats the last path segment of the
     * resolved link as a card id. A null result means the intent carried no dynamic link, and
     * nothing happens. Failures are ignored. Both listeners are scoped to this activity, so they
     * are dropped if it stops before the task completes.
     */
    private fun handleDynamicLink(intent: Intent) {
        if (getFirstAccount(this) == null) {
            return
        }
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                if (pendingDynamicLinkData == null) {
                    return@addOnSuccessListener
                }
                val link = pendingDynamicLinkData.link
                val cardId = link.lastPathSegment
                if (cardId != null) {
                    val progressDialog = ProgressDialog(this)
                    progressDialog.show()
                    openCard(progressDialog, cardId)
                }
            }
            .addOnFailureListener(this) { }
    }

    /**
     * Looks the card up locally first. If it is missing, waits 1500 ms and looks again. If it is
     * still missing, fetches the membership by id, which must parse as a UUID. Every route that
     * completes dismisses the dialog.
     */
    private fun openCard(progressDialog: ProgressDialog, cardId: String, isDynamic: Boolean = false) {
        if (getFirstAccount(this) == null) {
            return
        }

        val partnerCard = DataManager.getCardByProvider(cardId, false)
        if (partnerCard == null) {
            // give the sync a moment before falling back to the membership lookup
            Handler().postDelayed({
                val card = DataManager.getCardByProvider(cardId, false)
                if (card != null) {
                    progressDialog.dismiss()
                    startActivity(CardActivity.create(this, card.cardId, false))
                } else {
                    // Same request and handling as transferUserToPromotionPage, including
                    // dismissing the dialog in doFinally on both success and error.
                    disposable.add(api.getMembership(UUID.fromString(cardId))
                        .applySchedulers()
                        .doFinally { progressDialog.dismiss() }
                        .subscribe({ membershipForRegistration ->
                            startActivity(AddMembershipActivity.create(this, membershipForRegistration))
                        }, { throwable ->
                            ErrorHandler.show(throwable)
                        }))
                }

            }, 1500L)
        } else {
            progressDialog.dismiss()
            startActivity(CardActivity.create(this, partnerCard.cardId, false))
        }
    }

    /**
     * Back from tab 1 or 2 returns to the carousel; only back from tab 0 leaves the activity.
     */
    override fun onBackPressed() {

        if (tabhost.currentTab > 0) {
            tabhost.currentTab = 0
        } else {

            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result from the terms screen logs the user out and returns before any other
        // request code is checked.
        if (requestCode == TOC_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            logOutUser(this, true)
            return
        }

        // REQUEST_REWRITE is 1, the same value as CAMERA_PERMISSION_REQUEST_CODE. An OK
        // result returns to the first tab.
        if (requestCode == REQUEST_REWRITE && resultCode == Activity.RESULT_OK) {
            tabhost.currentTab = 0
        }

    }

    /**
     * The tag doubles as the tab id passed to the tab-change listener. It is also the fragment tag
     * that onResume uses to find the carousel fragment.
     */
    private fun initTab(tag: String, @DrawableRes tabImage: Int): TabHost.TabSpec {
        return tabhost.newTabSpec(tag)
            .setIndicator(getTabIndicator(
                tabhost.context, ContextCompat.getDrawable(this, tabImage)!!,
                tag))
    }

    /**
     * Inflates one tab view and sets its label by tag; an unknown tag leaves the label unset. Only
     * the inbox tab gets a count badge, a circle anchored top-end, which is kept in messagesBadge
     * for onResume to update.
     */
    private fun getTabIndicator(context: Context, drawable: Drawable, tag: String): View {
        val tabView = LayoutInflater.from(context).inflate(R.layout.tab_item_view, null)
        val image = tabView.findViewById<View>(R.id.tabIcon)
        val badgeView = tabView.findViewById<ImageView>(R.id.tabBadge)
        val txtLabel = tabView.findViewById<JoynTextView>(R.id.txtTabLabel)
        when (tag) {
            "CarouselFragment" -> {
                txtLabel.text = resources.getString(R.string.tab_home)
            }
            "InboxFragment" -> {
                txtLabel.text = resources.getString(R.string.tab_messages)
            }
            "UserAccountHomeFragment" -> {
                txtLabel.text = resources.getString(R.string.tab_profile)
            }

        }

        image.background = drawable
        val badgeColor = ContextCompat.getColor(context, R.color.brightRed)
        val textColor = ContextCompat.getColor(context, R.color.white)
        val badgeFactory = CountBadge.Factory(
            BadgeShape.circle(0.8f, Gravity.TOP or Gravity.END),
            badgeColor,
            textColor)
        if (tag == "InboxFragment") {
            messagesBadge = Badger.sett(badgeView, badgeFactory) as CountBadge
        }
        return tabView
    }

    /**
     * Shows the logo and hides the title. setTitle does the reverse, so whichever of the two is
     * called last decides what the navigation bar shows.
     */
    fun showLogoInNavigationBar() {
        val logo: ImageView = navigationBar.findViewById(R.id.logo)
        val title: JoynTextView = navigationBar.findViewById(R.id.title)
        logo.visibility = View.VISIBLE
        title.visibility = View.GONE

    }

    /**
     * Besides the normal activity title, writes the title into the custom navigation bar and hides
     * the logo there.
     */
    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        val logo: ImageView = navigationBar.findViewById(R.id.logo)
        val barTitle: JoynTextView = navigationBar.findViewById(R.id.title)
        barTitle.text = title
        barTitle.visibility = View.VISIBLE
        logo.visibility = View.GONE
    }

    private fun toggleActionBarShadow(isShown: Boolean) {
        val shadow: ImageView = navigationBar.findViewById(R.id.shadow_action_bar)
        if (isShown) {
            shadow.visibility = View.VISIBLE
        } else {
            shadow.visibility = View.GONE
        }
    }


    /*
     * Helper method for sending push token to server.
     **/
    private fun sendPushToken() { // Get updated InstanceID token.
        // Reads the current token synchronously. It can be null or empty before Firebase has
        // issued one, and then nothing is sent. Otherwise the token is registered with the app's
        // version name, and errors are only logged.
        val refreshedToken = FirebaseInstanceId.getInstance().token
        if (refreshedToken.isNullOrEmpty()) {
            return
        }
        val info = applicationContext.packageManager
            .getPackageInfo(packageName, 0)
        api.registerActivity(
            DeviceActivityRequest(refreshedToken!!, info.versionName))
            .applySchedulers()
            .subscribe({}, { throwable -> Timber.e(throwable) })
    }

    /**
     * The lint suppression covers the tracking call below, which runs only after both location
     * permissions are checked as granted.
     */
    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()

        (supportFragmentManager.findFragmentByTag("CarouselFragment") as CarouselFragment?)?.refreshData(true)

        navigationBar.postDelayed({ closeKeyboard(navigationBar) }, 100)

        val sharedPref = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)!!
        val editor = sharedPref.edit()

        // 9999 marks "no pending tab". A stored index is applied once and then reset to 9999, so
        // it takes effect only on the first resume after it was written.
        val currentTab = sharedPref.getInt(OPEN_AT_TAB, 9999)
        if (currentTab != 9999) {
            tabhost.currentTab = currentTab
            editor.putInt(OPEN_AT_TAB, 9999)
            editor.apply()
        }
        //open signup screen if user data is null
        val userData: User? = getUserData(this)
        // Without user data, the activity forwards to signup and passes the launch URI as a string
        // when there is one. It then finishes and returns before the rest of onResume runs.
        if (userData == null) {
            if (intent.data != null) {
                startActivity(SignupActivity.create(this,
                    "JOYN", intent.data.toString()))
            } else startActivity(SignupActivity.create(this, "JOYN", null))
            finish()
            return
        }
        // Only a false approval flag opens the terms screen; its cancelled result is handled in
        // onActivityResult.
        if (userData.HasApprovedLatestTac == false) {
            startActivityForResult(TaCWebActivity.create(this), TOC_REQUEST)
        }


        // A new observer tied to this activity's lifecycle is attached on each resume. Each
        // emission sets both the inbox badge and the launcher icon badge to the unread count, with
        // null counted as 0.
        val unreadMessages = JoynApp.db.messageDao.getUnreadMessages()
        unreadMessages.observe(this, Observer {
            val count = it ?: 0
            messagesBadge.count = count
            ShortcutBadger.applyCount(JoynApp.appContext, count)
        })

        // The flag is cleared before the tutorial starts, so the tutorial runs once for each time
        // the flag is set.
        if (sharedPref.getBoolean(START_TUTORIAL, false)) {
            editor.putBoolean(START_TUTORIAL, false)
            editor.apply()
            tutorialSetup()

        }
        // Arriving from a message screen selects the inbox, tab 1. This runs after the stored-tab
        // step above, so it overrides that step.
        if (intent.hasExtra(MessageWebViewActivity.ARG_FROM_MESSAGE) && intent.getBooleanExtra(MessageWebViewActivity.ARG_FROM_MESSAGE,
                false)) {
            tabhost.currentTab = 1
        }

        // Tracking starts only when both fine and coarse location are granted and tracking is not
        // already running.
        val fine =
            checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse =
            checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

        if (fine == PackageManager.PERMISSION_GRANTED &&
            coarse == PackageManager.PERMISSION_GRANTED
        ) {
            if (!Pure.getIsTracking()) {
                Pure.startTracking()
            }
        }



        // On every resume, the returned client id is parsed as a UUID and then sent to the API.
        Pure.getClientId({ clientId ->
            sendClientId(UUID.fromString(clientId))
        })
    }

    /**
     * Both the success and the error results of the metadata request are ignored.
     */
    private fun sendClientId(clientId: UUID) {
        api.sendFluxloopMetadata(FluxloopMetadata(clientId))
            .applySchedulers()
            .subscribe({ }, { })
    }

    /**
     * Highlights the three tab views in tab order, 0 to 2, with a 300 ms delay between steps; the
     * last step's button uses the finish text.
     */
    private fun tutorialSetup() {

        val config = ShowcaseConfig()
        config.delay = 300 // delay between each showcase view
        val sequence = MaterialShowcaseSequence(this)
        sequence.setConfig(config)

        sequence.addSequenceItem(tabhost.tabWidget.getChildTabViewAt(0),
            resources.getString(R.string.tutorial_home_tab),
            resources.getString(R.string.tutorial_next))

        sequence.addSequenceItem(tabhost.tabWidget.getChildTabViewAt(1),
            resources.getString(R.string.tutorial_messages_tab),
            resources.getString(R.string.tutorial_next))

        sequence.addSequenceItem(tabhost.tabWidget.getChildTabViewAt(2),
            resources.getString(R.string.tutorial_profile_tab),
            resources.getString(R.string.tutorial_finish))
        sequence.start()

    }

    fun getTabHost(): FragmentTabHost = tabhost

    /**
     * A dismissal stores FeedbackType.NONE as the last feedback. It also logs an event named
     * "rating_" followed by that type's string form.
     */
    override fun onDismiss() {
        val feedbackType = FeedbackType.NONE
        RatingDialogHelper.saveLastFeedbackType(feedbackType)
        Analytics.logEvent(String.format("rating_%s", feedbackType.toString()), "engagement")
    }

    /**
     * Each feedback choice stores its own type, logs its own event, and closes the dialog if one
     * has been shown.
     */
    override fun onPositiveFeedbackSelected() {
        RatingDialogHelper.saveLastFeedbackType(FeedbackType.POSITIVE)
        Analytics.logEvent("rating_positive", "engagement")
        feedbackPopUpFragment?.dismiss()
    }

    override fun onNegativeFeedbackSelected() {
        RatingDialogHelper.saveLastFeedbackType(FeedbackType.NEGATIVE)
        Analytics.logEvent("rating_negative", "engagement")
        feedbackPopUpFragment?.dismiss()
    }

    /**
     * Any existing dialog with the same tag is removed in the same transaction before the new one
     * is shown. Because the transaction is on the back stack, back reverses the show.
     */
    fun showFeedbackDialog() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val dialogFragment: Fragment? =
            supportFragmentManager.findFragmentByTag(FeedbackPopUpFragment::class.java.simpleName)
        if (dialogFragment != null) {
            fragmentTransaction.remove(dialogFragment)
        }
        fragmentTransaction.addToBackStack(null)
        feedbackPopUpFragment = FeedbackPopUpFragment()
        feedbackPopUpFragment?.show(fragmentTransaction,
            FeedbackPopUpFragment::class.java.simpleName)
    }

    /**
     * Returns early when already fully hidden. Visibility is set to INVISIBLE before the fade
     * starts and again when it ends.
     */
    fun hideFab() {
        if (fab.alpha == 0f && fab.visibility == View.INVISIBLE) return
        fab.visibility = View.INVISIBLE
        fab.animate()
            .alpha(0f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {

                    fab.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
    }

    /**
     * Returns early when already fully shown. The button starts from INVISIBLE, turns VISIBLE when
     * the animation starts, and fades alpha to 1.
     */
    fun showFab() {
        if (fab.alpha == 1f && fab.visibility == View.VISIBLE) return
        fab.visibility = View.INVISIBLE
        fab.animate()
            .alpha(1f)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {

                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {
                    fab.visibility = View.VISIBLE
                }

            })
    }

}

/**
 * Declared at top level, outside the class. onActivityResult treats an OK result under this code
 * as a return to tab 0.
 */
const val REQUEST_REWRITE = 1
