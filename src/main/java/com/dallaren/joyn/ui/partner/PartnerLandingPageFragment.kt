/*
 * Hosts the screen for a single card. It resolves the card through DataManager from the "cardId"
 * argument, binds it into a CardViewHolder and shows a grid of tiles whose clicks open other
 * screens, start intents or call the API. onViewCreated resolves the card, wires the image and
 * barcode clicks, logs a screen event by card type and, on the first session only, may ask about
 * location services, recording the answer through api and DataManager. onResume hides the
 * keyboard, sets the title, rebuilds the tiles and reads CardActivity's deletion flag, which feeds
 * wasMembershipDeleted into the settings screen. Several casts require the host activity to be a
 * CardActivity. The card field is shared state that click handlers read at click time.
 */
package com.dallaren.joyn.ui.partner

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.CardNotificationSettings
import com.dallaren.joyn.data.model.CardTile
import com.dallaren.joyn.data.model.Membership
import com.dallaren.joyn.data.model.MembershipOfferAdmin
import com.dallaren.joyn.log.Log
import com.dallaren.joyn.log.LogBuilder
import com.dallaren.joyn.log.LogEvent
import com.dallaren.joyn.log.LogEventKey
import com.dallaren.joyn.log.LogEventValue
import com.dallaren.joyn.models.ShareLinkResponse
import com.dallaren.joyn.ui.WebViewActivity
import com.dallaren.joyn.ui.adapters.TilesAdapter
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.ui.notes.NotesActivity
import com.dallaren.joyn.utils.Analytics
import com.dallaren.joyn.utils.ClickDebouncer
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.ManagePermissions
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.showBarCode
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.views.CardImageView
import com.dallaren.joyn.views.JoynTextView
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.UUID
import timber.log.Timber

const val ARG_DEEP_LINK_TO_BENEFITS = "benefitsTileDeepLink"

const val ARG_IS_CREATED = "isCreated"

class PartnerLandingPageFragment : BaseFragment(R.layout.partner_landing_page_fragment) {

    companion object {
        private const val TAG = "PartnerLandingPageFragment"

        /**
         * onActivityResult only reacts to RESULT_REMOVED or RESULT_UPDATED when the result carries
         * this request code.
         */
        private const val REQUEST_EDIT = 1001

        fun create(cardId: String): Fragment =
                PartnerLandingPageFragment()
                    .withArgs("cardId" to cardId)

    }

    /**
     * The value is read once on first access. create() is what puts "cardId" into the arguments.
     */
    private val cardId: String by lazy { arguments?.get("cardId") as String }

    /**
     * This is assigned in onViewCreated once a card has been resolved, and onResume also calls it.
     */
    private lateinit var cardViewHolder: CardViewHolder

    /**
     * It becomes true in onResume when CardActivity reports a membership deletion, and is then
     * passed into CardSettingsFragment.
     */
    private var wasMembershipDeleted = false

    /**
     * The field is public and can hold a card set before the view exists. onViewCreated uses that
     * card's membershipId as a fallback lookup when the DB has nothing for cardId.
     */
    var card: CardModel? = null

    /**
     * This caches the share link so the Share tile fetches it from the API only once per fragment
     * instance.
     */
    var shareLink: ShareLinkResponse? = null

    /**
     * It limits the location prompt to the first onViewCreated of this instance. It is cleared at
     * the end of that call, provided no early return happened first.
     */
    private var isFirstSession = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dbCard: CardModel? = DataManager.getCard(cardId)
        // If the DB has no card for cardId, the code falls back to the card already in the field,
        // looked up again by membershipId. Any null along that chain returns early and leaves the
        // view unwired.
        if (dbCard == null) {
            val cachedCard: CardModel = card ?: return
            card = DataManager.getCardByMembershipId(cachedCard.membershipId ?: return) ?: return
        } else {
            card = dbCard
        }

        val activity: FragmentActivity = activity ?: return

        // When clicked, the image shows the barcode if the card has a non-empty barcodeValue, and
        // otherwise opens the fullscreen card activity. Both actions go through ClickDebouncer.
        view.findViewById<CardImageView>(R.id.image).setOnClickListener {
            ClickDebouncer.debounceClick {
                val shownCard = card ?: return@debounceClick
                if (shownCard.barcodeValue.isNullOrEmpty().not()) {
                    showBarCode(shownCard.barcodeValue, shownCard.barcodeType, activity)
                } else {
                    val contextCopy = this@PartnerLandingPageFragment.context
                    startActivity(
                        contextCopy?.let { ctx ->
                            card?.cardId?.let { CardFullscreenActivity.create(ctx, it) }
                        }
                    )
                }
            }
        }
        // This snapshot is captured once, so the barcode icon always shows this card, while the
        // image click re-reads the card field.
        val currentCard: CardModel = card ?: return
        view.findViewById<ImageView>(R.id.imgBarCodeIcon).setOnClickListener {
            Analytics.logEvent("barcode_card", "engagement")
            showBarCode(currentCard.barcodeValue, currentCard.barcodeType, activity)
        }

        cardViewHolder = CardViewHolder(view.findViewById(R.id.card))


        // This makes onCreateOptionsMenu get called so the card settings menu is inflated.
        setHasOptionsMenu(true)
        displayMemberCardInfo(currentCard)
        // Without a membership for the provider, the method returns here and skips both the
        // location prompt and the partner label.
        val partner: Membership = DataManager.getMembership(currentCard.providerId) ?: return
        // Card type is decided in a fixed order: a "Partner" membership first, then a manual card,
        // then basic. showCardSettings and the tile handler use the same order.
        if (partner.membershipType == "Partner") {
            Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_PARTNER)
                .logEvent(LogEvent.EVENT_CARD_SCREEN)
        } else if (currentCard.isManualCard) {
            Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_MANUAL)
                .logEvent(LogEvent.EVENT_CARD_SCREEN)
        } else {
            Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_BASIC)
                .logEvent(LogEvent.EVENT_CARD_SCREEN)
        }
        if (isFirstSession) {
            if (currentCard.providerSettings?.isLocationServicesEnabled == true) {
                // The dialog is asked only when the provider supports location and the user has
                // never answered (null). A stored true only re-checks the permission, and a stored
                // false does nothing.
                if (currentCard.locationServicesEnabledByUser == null) {
                    val builder = AlertDialog.Builder(activity)
                    val partnerName = currentCard.providerSettings?.name ?: ""
                    // UUID.fromString throws if providerId is not in UUID format.
                    val fullAssetProviderId = UUID.fromString(currentCard.providerId)
                    builder.setTitle(partnerName)
                    // The "\n\n" is appended before formatting, so the explanation text starts
                    // after a blank line under the first line, which carries the partner name.
                    val formatedString =
                        getString(R.string.ask_location_for_partner).plus("\n\n")
                    val firstLine: String = String.format(
                        formatedString,
                        partnerName
                    )
                    val secondLine = getString(R.string.ask_location_for_partner_explanation)
                    builder.setMessage("$firstLine$secondLine")

                    // The "Yes" path only continues when the permission is already granted. If it
                    // is missing, handlePermissionChecks starts the request and returns true, so
                    // neither initializePinch nor the API call runs on that click.
                    builder.setPositiveButton(
                        R.string.Generic_yes
                    ) { _, _ ->
                        if (handlePermissionChecks(activity).not()) {
                            (this@PartnerLandingPageFragment.activity as CardActivity).initializePinch(builder.context)
                            applySchedulers(
                                api.updateCardNotificationSettings(
                                    fullAssetProviderId,
                                    CardNotificationSettings(null, true)
                                )
                            )
                                .subscribe(Action {
                                    // The local membership state is updated only after the server
                                    // accepts the new setting.
                                    DataManager.onMembershipNotificationsUpdated(
                                        fullAssetProviderId,
                                        true
                                    )
                                }, Consumer { ErrorHandler.show(it) })
                        }
                    }

                    // "No" sends a false setting. It is not gated by any permission check.
                    builder.setNegativeButton(
                        R.string.Generic_no
                    ) { _, _ ->
                        applySchedulers(
                            api.updateCardNotificationSettings(
                                fullAssetProviderId,
                                CardNotificationSettings(null, false)
                            )
                        )
                            .subscribe(
                                Action { DataManager.onMembershipNotificationsUpdated(currentCard.uuid, false) },
                                Consumer { ErrorHandler.show(it) })
                    }
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.show()
                } else if (currentCard.locationServicesEnabledByUser == true) {
                    //location is already enabled by user, make sure the app has the permission
                    handlePermissionChecks(activity)
                }
            }

        }
        isFirstSession = false
        // For partner cards the label's background is recolored white with its shape kept, and the
        // label is then shown.
        if (currentCard.isPartnerCard) {
            view.findViewById<JoynTextView>(R.id.popularCardPartnerLabel).background =
                setBackgroundColorAndRetainShape(
                    Color.WHITE,
                    view.findViewById<JoynTextView>(R.id.popularCardPartnerLabel).background
                )
            view.findViewById<JoynTextView>(R.id.popularCardPartnerLabel).visibility = View.VISIBLE
        }
    }

    /**
     * mutate() keeps the color change from reaching other views that share the drawable's constant
     * state. Drawables of other types come back unchanged, and the same instance is always
     * returned.
     */
    private fun setBackgroundColorAndRetainShape(color: Int, background: Drawable): Drawable {
        if (background is ShapeDrawable) {
            (background.mutate() as ShapeDrawable).paint.color = color
        } else if (background is GradientDrawable) {
            (background.mutate() as GradientDrawable).setColor(color)
        } else if (background is ColorDrawable) {
            (background.mutate() as ColorDrawable).setColor(color)
        }
        return background
    }

    /**
     * Returns true when the fine-location permission was missing and a request or settings
     * redirect was started, and false when it was already granted. On API 23 and above the runtime
     * request goes through ManagePermissions. Below that, CardActivity sends the user to settings.
     */
    fun handlePermissionChecks(activity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val permissionsObjectForFineLocationPermission = ManagePermissions(
                activity,
                listOf(Manifest.permission.ACCESS_FINE_LOCATION),
                101
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permissionsObjectForFineLocationPermission.checkPermissions()
            } else {
                (activity as CardActivity).sentUserToSettings()
            }
            return true
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.card_settings, menu)
    }

    /**
     * Every branch ends in returning true, including the one that delegates to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.card_settings_menu -> showCardSettings()

            android.R.id.home -> activity?.onBackPressed()

            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_EDIT) {
            when (resultCode) {
                // A removed card leaves this screen, while an update makes CardActivity reload the
                // card.
                RESULT_REMOVED -> activity?.onBackPressed()
                RESULT_UPDATED -> (activity as CardActivity).reloadCard()
            }
        }
    }

    /**
     * This logs the settings event by card type, then replaces the whole content area with the
     * manual or regular settings fragment. TAG puts the change on the back stack so Back returns
     * here.
     */
    private fun showCardSettings() {
        val currentCard: CardModel = card ?: return
        val providerId = currentCard.providerId
        val partner: Membership? = DataManager.getMembership(providerId)
        if (partner?.membershipType == "Partner") {
            Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_PARTNER)
                .logEvent(LogEvent.EVENT_CARD_SETTINGS)
        } else if (currentCard.isManualCard) {
            Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_MANUAL)
                .logEvent(LogEvent.EVENT_CARD_SETTINGS)
        } else {
            Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_BASIC)
                .logEvent(LogEvent.EVENT_CARD_SETTINGS)
        }
        activity?.supportFragmentManager?.beginTransaction()?.replace(
            android.R.id.content,
            if (currentCard.isManualCard) {
                CardSettingsManualFragment.newInstance(currentCard.cardId)
            } else {
                CardSettingsFragment.newInstance(
                    currentCard.cardId,
                    wasMembershipDeleted
                )
            }

        )
            ?.addToBackStack(TAG)
            ?.commit()
    }

    /**
     * The Single's subscription is not kept, which is why the lint warning is suppressed.
     */
    @SuppressLint("CheckResult")
    private fun displayMemberCardInfo(cardData: CardModel) {
        cardViewHolder.bind(cardData)

        if (cardData.isManualCard.not()) {
            // For non-manual cards, each Inbox tile gets its unseen-message count from the message
            // DAO, or 0 without provider settings, and a localized name. The map mutates the
            // existing tile objects, so passing cardData.tiles to displayTiles already shows the
            // new values.
            applySchedulers(Single.fromCallable {
                cardData.tiles.map { tile ->
                    if (tile.type == "Inbox") {
                        val unseenMessages = cardData.providerSettings?.let {
                            JoynApp.db.messageDao
                                .unseenMessages(it.providerIntId)
                        } ?: 0
                        tile.notificationsLocal = unseenMessages
                        tile.name = getString(R.string.Inbox_page_title_text)
                    }
                    tile
                }
            })
                .subscribe(Consumer { tiles -> displayTiles(cardData.tiles) }, Consumer { ErrorHandler.show(it) })
        } else {
            // Manual cards have no server tiles, so two local tiles are built, with Notes shown
            // before Settings.
            val settingsTile: CardTile = CardTile().apply {
                id = 48
                type = "Settings"
                icon = "fas fa-info-circle"
                name = getString(R.string.Partner_page_settings_tile_link)
                notifications = 0
            }
            val notesTile: CardTile = CardTile().apply {
                id = 18
                type = "Notes"
                icon = "fas fa-camera"
                name = getString(R.string.Partner_page_notes_tile_link)
                notifications = 0
            }
            displayTiles(listOf(notesTile, settingsTile))
        }
    }

    /**
     * The click handler re-reads the card and membership at click time and prepares a log builder
     * tagged with the card type. Each tile type then logs its own event and acts, and unknown
     * types do nothing.
     */
    private fun displayTiles(tiles: List<CardTile>) {
        val adapter = TilesAdapter(tiles) { tile ->
            val partner: Membership? = card?.providerId?.let { DataManager.getMembership(it) }
            val currentCard: CardModel = card ?: return@TilesAdapter
            val activity: FragmentActivity = activity ?: return@TilesAdapter
            val builder: LogBuilder = if (partner?.membershipType == "Partner") {
                Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_PARTNER)
            } else if (currentCard.isManualCard) {
                Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_MANUAL)
            } else {
                Log.builder.add(LogEventKey.EVENT_KEY_CARD_TYPE, LogEventValue.EVENT_VALUE_BASIC)
            }
            when (tile.type) {
                "App" -> openAppToApp(tile.id)
                "Web" -> openAppToWeb(tile.id)
                "Settings" -> ClickDebouncer.debounceClick {
                    builder.logEvent(LogEvent.EVENT_CARD_TILE_MEMBERSHIP_INFO)
                    card?.let { fragmentNavigator?.toMembershipInformation(it, android.R.id.content) }
                }
                "Inbox" -> ClickDebouncer.debounceClick {
                    builder.logEvent(LogEvent.EVENT_CARD_TILE_INBOX)
                    // -1 marks a card without provider settings, and in that case no inbox screen
                    // is opened.
                    val providerId = card?.providerSettings?.providerIntId ?: -1
                    if (providerId != -1) {
                        startActivity(
                            PartnerMessageActivity.create(
                                activity,
                                providerId,
                                MembershipOfferAdmin.MessageTypeE.ALL
                            )
                        )
                    }
                }
                "Share" -> {
                    // Unlike the other tiles, Share logs before the debounce, so the event is
                    // recorded even when the action itself is debounced.
                    builder.logEvent(LogEvent.EVENT_CARD_TILE_SHARE)
                    ClickDebouncer.debounceClick {
                        // A cached link is shared at once. Otherwise a non-cancelable dialog stays
                        // up while the link is fetched, cached in shareLink and then shared.
                        shareLink
                            ?.let { shareJoyn(it) }
                            ?: run {
                                val progressDialog = ProgressDialog(activity)
                                progressDialog.show()
                                progressDialog.setCancelable(false)
                                val fullAssetProviderId = UUID.fromString(card?.providerId)
                                disposable.add(
                                    applySchedulers(api.getShareLink(fullAssetProviderId))
                                        .doFinally(Action { progressDialog.dismiss() })
                                        .subscribe(
                                            Consumer {
                                                shareLink = it
                                                shareJoyn(it)
                                            },
                                            Consumer { t -> ErrorHandler.show(t) })
                                )
                            }
                    }

                }
                "Benefits" -> ClickDebouncer.debounceClick {
                    builder.logEvent(LogEvent.EVENT_CARD_TILE_BENEFITS)
                    val providerId = card?.providerSettings?.providerIntId ?: -1
                    // Benefits open through the id form of PartnerBenefitsFragment's arguments,
                    // with "" used when the provider has no name.
                    if (providerId != -1) fragmentNavigator?.toPartnerBenefits(
                        android.R.id.content, true, PartnerBenefitsFragment.prepareBundle(providerId, card?.providerSettings?.name ?: "")
                    )
                }
                "Notes" -> ClickDebouncer.debounceClick {
                    builder.logEvent(LogEvent.EVENT_CARD_TILE_NOTES)
                    // Manual cards key their notes by membershipId and other cards by providerId.
                    // Either value must parse as a UUID.
                    val providerId = if (currentCard.isManualCard) {
                        card?.membershipId
                    } else {
                        card?.providerId
                    }
                    startActivity(
                        NotesActivity.makeIntent(
                            activity,
                            UUID.fromString(providerId),
                            tile.id
                        )
                    )
                }
                "Embedded" -> openAppToWebEmbedded(tile.id)
            }
        }

        // When the view is already gone, view is null and the adapter is simply not attached.
        val tilesRecyclerView = view?.findViewById<RecyclerView>(R.id.tilesGridView)

        tilesRecyclerView?.let {
            it.adapter = adapter
        }
    }

    /**
     * The shared text is the message, a space, then the share URL. The subject is formatted with
     * the partner name, and a chooser lets the user pick the target app.
     */
    fun shareJoyn(shareLink: ShareLinkResponse) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_tile_message) + " " + shareLink.shareUrl)
        val partnerName: String = card?.providerSettings?.name ?: ""
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_card_email_subject, partnerName))
        startActivity(Intent.createChooser(shareIntent, "Joyn"))
    }

    /**
     * This opens the tile's app URL. If startActivity throws, for example because no app handles
     * the URL, it tries the store URL instead, and a second failure is shown through ErrorHandler.
     */
    fun openAppToApp(tileId: Int) {
        val tile: CardTile = card?.tiles?.find({ it.id == tileId }) ?: return
        // open app with fallback to store on failure
        try {
            val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(tile.androidAppUrl))
            startActivity(appIntent)
        } catch (e: Exception) {
            try {
                Timber.d("Fallback to StoreUrl")
                val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(tile.androidStoreUrl))
                startActivity(storeIntent)
            } catch (e: Exception) {
                ErrorHandler.show(e)
            }
        }
    }

    fun openAppToWeb(tileId: Int) {
        val cardData: CardModel = card ?: return
        val tile: CardTile = cardData.tiles.find({ it.id == tileId }) ?: return
        try {
            var webUrl = tile.webUrl
            if (!(webUrl.isNullOrEmpty())) {
                // A "mailto:" URL becomes a send intent whose recipient is the text after the last
                // "mailto:", so "mailto:x" gives "x". A "tel:" URL opens the dialer, and anything
                // else opens a view intent.
                if (webUrl!!.startsWith("mailto:")) {
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    val address = webUrl?.split("mailto:")?.last()
                    emailIntent.setType("plain/text")
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                    startActivity(emailIntent)
                } else if (webUrl.startsWith("tel:")) {
                    val phoneIntent = Intent(Intent.ACTION_DIAL)
                    phoneIntent.setData(Uri.parse(webUrl))
                    startActivity(phoneIntent)

                } else {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                    startActivity(webIntent)
                }
            } else {
                ErrorHandler.show("The URL is empty")
            }
        } catch (e: Exception) {
            ErrorHandler.show(e)
        }
    }

    fun openAppToWebEmbedded(tileId: Int) {
        // If the card or tile is not available yet, a toast is shown instead of opening the web
        // view.
        val tile: CardTile = card?.tiles?.find({ it.id == tileId }) ?: run {
            Toast.makeText(context, "Not loaded yet", Toast.LENGTH_SHORT).show()
            return
        }

        startActivity(
            WebViewActivity.createWithUrl(
                context!!,
                Uri.parse(tile.webUrl),
                card?.providerSettings?.name ?: ""
            )
        )
    }

    override fun onResume() {
        super.onResume()

        // Hides any soft keyboard left open by an earlier screen.
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)

        val partnerName: String = card?.providerSettings?.name ?: ""
        // The title is changed only for a non-blank partner name, so otherwise the previous title
        // stays.
        if (partnerName.isNullOrBlank().not()) activity!!.title = partnerName

        // Rebinding on every resume refreshes the card view and tile counts, such as unseen inbox
        // messages.
        card?.let {
            displayMemberCardInfo(it)
        }

        // A pending deletion shows a label on the card and is remembered for the next opening of
        // card settings.
        if ((activity as CardActivity).isAfterMembershipDeletion) {
            cardViewHolder.showDeletionPendingLabel()
            wasMembershipDeleted = true
        }
    }
}
