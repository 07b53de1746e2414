/*
 * Shows a single partner card, resolved from a card id or from a UUID in the launching intent, by
 * pushing a landing page fragment, or benefits on top of it, into the content view. The lateinit
 * card and the nullable cardId are filled in onCreate and refreshed in displayCard. The
 * notification settings paths read card later: the request code 101 result, the settings dialog
 * and onResume. The dialog's positive button sets settingsOpenedForPermission, and the next
 * onResume consumes it to re-check the location permission. Back handling keeps membership info
 * fragments open while they report unsaved changes, and initializePinch starts Pure tracking and
 * sends its client id to the server.
 */
package com.dallaren.joyn.ui.partner

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.widget.Toast
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.auth.getFirstAccount
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.CardNotificationSettings
import com.dallaren.joyn.data.model.FluxloopMetadata
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.withExtras
import com.calnevia.sdk.Pure
import com.calnevia.sdk.PureCallback
import com.calnevia.sdk.PureResult
import io.reactivex.functions.Consumer
import java.util.UUID
import org.json.JSONObject

class CardActivity : BaseActivity() {

    companion object {
        /**
         * Sets only the cardId extra, so getBooleanExtra falls back to false for isCreated and the
         * deeplink flag, and displayCard shows the landing page directly, with no sync or toast.
         */
        fun create(context: Context, cardId: String): Intent {
            return Intent(context, CardActivity::class.java).withExtras("cardId" to cardId)
        }

        /**
         * isCreated defaults to true here, so a caller that omits it gets the forced sync, the 500
         * ms delay and the acknowledgment toast.
         */
        fun create(
                context: Context,
                cardId: String,
                isCreated: Boolean = true,
                withoutEnteringAnim: Boolean = false,
                withBenefitsDeeplink: Boolean = false
        ): Intent {
            val intent = Intent(context, CardActivity::class.java)
                    .withExtras(
                            "cardId" to cardId,
                            "isCreated" to isCreated,
                            "benefitsTileDeepLink" to withBenefitsDeeplink
                    )

            if (withoutEnteringAnim) {
                // Assigning flags rather than adding them is harmless because the intent was just
                // built with no flags.
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }

            return intent
        }

        /**
         * The UUID goes in as a Serializable under Intent.EXTRA_UID. onCreate maps it to a cardId
         * through the membership lookup first and the provider lookup second. displayFragment's
         * fallback reads only the "cardId" extra, so it cannot recover this id.
         */
        fun create(
                context: Context,
                guid: UUID,
                isCreated: Boolean = true,
                withoutEnteringAnim: Boolean = false,
                withBenefitsDeeplink: Boolean = false
        ): Intent {
            val intent = Intent(context, CardActivity::class.java)
                    .withExtras(Intent.EXTRA_UID to guid,
                            "isCreated" to isCreated,
                            "benefitsTileDeepLink" to withBenefitsDeeplink)


            if (withoutEnteringAnim) {
                intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            }

            return intent

        }

    }

    /**
     * Reading card before either assignment throws UninitializedPropertyAccessException, which
     * happens if the card id was never resolved or the card is not in DataManager.
     */
    lateinit var card: CardModel
    var cardId: String? = null
    var isAfterMembershipDeletion = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a process restore the card cache is empty; it is read again from the database.
        if (savedInstanceState != null && DataManager.cardsModelMap.isEmpty()) DataManager.refreshLocalData()
        // The UUID overload of create passes a membership or partner id instead of the card id.
        cardId = intent.getStringExtra("cardId") ?: (intent.getSerializableExtra(Intent.EXTRA_UID) as UUID?)?.toString()?.let {
            (DataManager.getCardByMembershipId(it) ?: DataManager.getCardByProvider(it))?.cardId
        }
        // The permission result and the settings prompt read the card, also after a recreation.
        cardId?.let { DataManager.getCard(it) }?.let { card = it }
        // On recreation the fragment manager restores its own fragments, so displayCard is skipped
        // to avoid stacking a second landing page.
        if (savedInstanceState != null) {
            return
        }
        displayCard()
    }

    override fun onSupportNavigateUp(): Boolean {
        // With fragments on the stack, onBackPressed applies the unsaved-changes checks, and false
        // tells the framework it has been handled.
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
            return false
        }
        return super.onSupportNavigateUp()
    }

    /**
     * Runs displayCard again, which pops the top back stack entry and re-reads the card from
     * DataManager.
     */
    fun reloadCard() {
        displayCard()
    }

    @SuppressLint("CheckResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            101 -> {
                // UUID.fromString throws IllegalArgumentException if providerId is not in UUID
                // form.
                val providerId = UUID.fromString(card.providerId)
                // Only the first result decides the outcome. Granting starts tracking and enables
                // notifications on the server, while a denial or an empty result disables them.
                // DataManager is told only after the server call succeeds.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializePinch(this)
                    api.updateCardNotificationSettings(providerId, CardNotificationSettings(null, true)).applySchedulers().subscribe(
                            {
                                // Update listeners of its card
                                DataManager.onMembershipNotificationsUpdated(providerId, true)
                            },
                            { ErrorHandler.show(it) })
                } else {
                    api.updateCardNotificationSettings(providerId, CardNotificationSettings(null, false)).applySchedulers().subscribe(
                            {
                                // Update listeners of its card
                                DataManager.onMembershipNotificationsUpdated(providerId, false)
                            },
                            { ErrorHandler.show(it) })
                }

            }
            else -> {
                // Every other request code is treated as a storage request. The picture dialog
                // opens only when the first permission is READ_EXTERNAL_STORAGE, it was granted,
                // and the top fragment is a membership info fragment.
                if (grantResults.isNotEmpty() && permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val fragment = fragmentNavigator.topFragment

                    if(fragment is BaseMembershipInfoFragment<*>) {
                        fragment.createPictureDialog()
                    }
                }
            }

        }
    }

    /**
     * Set by the settings dialog and cleared on the next resume, so the re-check runs once per
     * trip to system settings.
     */
    private var settingsOpenedForPermission = false

    @SuppressLint("CheckResult")
    @SuppressWarnings("MissingPermission")
    override fun onResume() {
        super.onResume()
        if (settingsOpenedForPermission) {
            settingsOpenedForPermission = false
            // If the user still has not granted location, nothing is sent, and the server setting
            // is left unchanged.
            if (checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initializePinch(this)
                val providerId = UUID.fromString(card.providerId)
                api.updateCardNotificationSettings(providerId, CardNotificationSettings(null, true)).applySchedulers().subscribe(
                        {
                            // Update listeners of its card
                            DataManager.onMembershipNotificationsUpdated(providerId, true)
                        },
                        { ErrorHandler.show(it) }
                )
            }
        }
    }

    override fun onBackPressed() {
        // The landing page is itself the first back stack entry, so with one entry or none the
        // activity finishes instead of popping to an empty screen.
        if (supportFragmentManager.backStackEntryCount > 1) {
            val backEntry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)

            if (backEntry.name == "MembershipInfoManualFragment") {
                val fragment = supportFragmentManager.findFragmentByTag("MembershipInfoManualFragment")
                // A missing or differently typed fragment under this tag makes back do nothing.
                if(fragment !is MembershipInfoManualFragment) return

                // While the fragment reports unsaved changes it stays on the stack, and this
                // method does nothing further.
                if (!fragment.hasUserMadeChanges()) {
                    supportFragmentManager.popBackStack()
                }
            } else if (backEntry.name == "MembershipInfoFragment") {

                val fragment = supportFragmentManager.findFragmentByTag("MembershipInfoFragment")
                if(fragment !is MembershipInfoFragment) return

                if (!fragment.hasUserMadeChanges()) {
                    supportFragmentManager.popBackStack()
                }
            } else {
                supportFragmentManager.popBackStack()
            }

        } else {
            finish()
        }
    }

    fun sentUserToSettings() {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(R.string.ask_for_permission)
        builder.setMessage(getString(R.string.go_to_settings_title))

        // The flag must be set before leaving so that onResume knows to re-check the permission on
        // return.
        builder.setPositiveButton(R.string.go_to_settings_button_yes) { dialog, which ->
            settingsOpenedForPermission = true
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The package URI makes system settings open this app's own details page.
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }

        builder.setNegativeButton(R.string.go_to_settings_button_no) { dialog, which ->
            val providerId = card.uuid
            api.updateCardNotificationSettings(providerId, CardNotificationSettings(null, false)).applySchedulers().subscribe(
                    {
                        // Update listeners of its card
                        DataManager.onMembershipNotificationsUpdated(providerId, false)
                    },
                    { ErrorHandler.show(it) }
            )
        }
        builder.create().show()

    }

    private fun displayCard() {
        val fragmentLayout: Int = android.R.id.content

        // popBackStack is asynchronous, so the old entry is removed only after this method has
        // queued the replace below.
        supportFragmentManager?.also {
            if (it.backStackEntryCount > 0) {
                it.popBackStack()
            }

            if (cardId != null) {
                // An unknown card id makes the method return before anything is shown, and card
                // keeps any earlier value.
                card = DataManager.getCard(cardId!!) ?: return
            }

            // The deeplink pushes the landing page and then the benefits page on top of it, so
            // back from benefits returns to the landing page.
            if (intent.getBooleanExtra("benefitsTileDeepLink", false)) {
                if (cardId != null) {
                    val fragment = PartnerLandingPageFragment.create(cardId!!)
                    fragment?.apply {
                        supportFragmentManager.beginTransaction().replace(fragmentLayout, fragment)
                                .addToBackStack(PartnerLandingPageFragment::class.java.simpleName).commitAllowingStateLoss()
                    }
                }
                // With no providerSettings the benefits page is skipped and only the landing page
                // remains.
                card.providerSettings?.apply { fragmentNavigator.toPartnerBenefits(fragmentLayout, true, PartnerBenefitsFragment.prepareBundle(providerIntId, name)) }
            } else {
                if (intent.getBooleanExtra("isCreated", false)) {
                    // Force a sync, then show the card once the data had time to arrive
                    val account = getFirstAccount(this)
                    val settingsBundle = Bundle()
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
                    // The request passes only the manual flag, and the sync runs elsewhere.
                    ContentResolver.requestSync(account, "com.dallaren.joyn.datasync.provider", settingsBundle)
                    // The 500 ms wait is fixed rather than tied to sync completion, so the
                    // fragment may read data from before the sync finished.
                    Handler().postDelayed({ displayFragment() }, 500)
                } else {
                    displayFragment()
                }

                // The toast follows the same isCreated flag as the forced sync above.
                if (this.intent.getBooleanExtra("isCreated", false)) {
                    Toast.makeText(this, R.string.Add_partner_acknowledgment_message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun displayFragment() {
        val fragmentLayout: Int = android.R.id.content
        if (cardId == null) {
            cardId = intent.getStringExtra("cardId")
        }

        // With no card id nothing is pushed and the activity stays empty.
        if (cardId != null) {
            val fragment = PartnerLandingPageFragment.create(cardId!!)
            fragment?.apply {
                supportFragmentManager?.let {

                    val fragmentTransaction = it.beginTransaction()

                    fragmentTransaction?.let {
                        it.replace(fragmentLayout, fragment)?.addToBackStack(PartnerLandingPageFragment::class.java.simpleName)?.commitAllowingStateLoss()

                    }
                }
            }
        }
    }


    fun initializePinch(context: Context) {
        // Add support for Pinch
        if (!Pure.getIsTracking()) {
            Pure.startTracking()
            val sharedPref = context.getSharedPreferences(
                    "com.dallaren.joyn", Context.MODE_PRIVATE
            )
            // The "" default makes id non-null unless a null was stored, so the association
            // normally runs even when no device id was saved.
            val deviceId = sharedPref.getString("deviceId", "")

            deviceId?.let { id ->
                Pure.associateMetadata("beacon", JSONObject().put("deviceID", id), PureCallback<PureResult> {
                })
            }
        }
        // UUID.fromString throws if the returned client id is not in UUID form.
        Pure.getClientId(PureCallback<String> { sendClientId(UUID.fromString(it)) })

    }

    private fun sendClientId(clientId: UUID) {
        // A successful upload is ignored, and only failures reach ErrorHandler.
        JoynApp.api.sendFluxloopMetadata(FluxloopMetadata(clientId)).applySchedulers().subscribe({
        }, Consumer { ErrorHandler.show(it) })
    }
}
