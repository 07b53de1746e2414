/*
 * Runs card pages on a signed-up device set up by anna: partner and custom card tiles, the
 * full-screen view, the location permission answer and opening by membership id. Most tests launch
 * the launcher, open a carousel position with openCard and use tapTile to press a tile by type.
 * Device.until polls for server-side results, and device.after lets scheduled UI work run before
 * views are read. The card image test measures a CardImageView alone, outside any activity.
 */
package com.dallaren.joyn.cards

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.CardTile
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.messages.SyncTest
import com.dallaren.joyn.start.Device
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.ui.partner.CardFullscreenActivity
import com.dallaren.joyn.ui.partner.PartnerMessageActivity
import com.dallaren.joyn.views.CardImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CardPageTest {

    /** J12: a partner card's page asks about location, shows the partner's tiles, shares and opens the inbox. */
    @Test
    fun partnerCardPageRunsItsTiles() {
        val device = Device()
        anna(device)
        // Synced before launch; the inbox opened below is expected to list three messages.
        SyncTest.sync(device.app)
        device.launch(device.launcher())
        // Position 1 is the partner card in this setup, and position 0 is the custom card used at
        // the end.
        val page = openCard(device, 1)
        val providerId = UUID.fromString(page.card.providerId)

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Device.until { JoynApp.api.getCardNotificationSettings(providerId).blockingGet().LocationServicesEnabled == false }

        val tiles = page.findViewById<RecyclerView>(R.id.tilesGridView)
        // Gives the tiles a second to lay out so that every adapter position has a view holder.
        device.after(Duration.ofSeconds(1))
        // Each tile's view carries its CardTile as its tag, and the types are compared in adapter
        // order.
        assertEquals(listOf("Inbox", "Benefits", "Embedded", "Web", "App", "Share", "Notes", "Settings"),
                (0 until tiles.adapter!!.itemCount).map { (tiles.findViewHolderForAdapterPosition(it)!!.itemView.tag as CardTile).type })

        tapTile(device, "Share")
        // Share starts a chooser; the intent it wraps in EXTRA_INTENT holds text ending with the
        // provider id.
        Device.until { shadowOf(device.app).peekNextStartedActivity() != null }
        val share = shadowOf(device.app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(providerId.toString()))

        tapTile(device, "Inbox")
        val inbox = device.settle() as PartnerMessageActivity
        assertEquals(3, inbox.findViewById<RecyclerView>(R.id.messageList).adapter!!.itemCount)
        inbox.onBackPressed()
        // Back from the inbox and then from the card page returns to the carousel.
        device.settle().onBackPressed()

        // A custom card has the two local tiles.
        device.settle()
        val gym = openCard(device, 0).findViewById<RecyclerView>(R.id.tilesGridView)
        device.after(Duration.ofSeconds(1))
        assertEquals(listOf("Notes", "Settings"),
                (0 until gym.adapter!!.itemCount).map { (gym.findViewHolderForAdapterPosition(it)!!.itemView.tag as CardTile).type })
    }

    /** J13: a card without a barcode opens full screen on a tap, and a tap closes it. */
    @Test
    fun cardWithoutBarcodeShowsFullScreen() {
        val device = Device()
        anna(device)
        JoynApp.api.addManualMembership(ManualMembership(UUID.randomUUID(), "Library")).blockingGet()
        device.launch(device.launcher())
        // The membership added above is at carousel position 2.
        val page = openCard(device, 2)
        device.after(Duration.ofSeconds(1))
        page.findViewById<View>(R.id.image).performClick()

        val full = device.settle() as CardFullscreenActivity
        assertEquals("Library", full.findViewById<TextView>(R.id.txtIssuer).text.toString())
        device.after(Duration.ofSeconds(1))
        // A tap anywhere on the full-screen content closes it and returns to the card page.
        full.findViewById<View>(android.R.id.content).performClick()
        assertTrue(device.settle() is CardActivity)
    }

    /** The card image keeps the exact width its parent gives and takes its height from that width. */
    @Test
    fun cardImageKeepsTheExactWidth() {
        val image = CardImageView(RuntimeEnvironment.getApplication())
        image.adjustViewBounds = true
        image.setPadding(10, 10, 10, 10)
        // The width is fixed at 317 px; the height is bounded by 1000 px, which the computed 207
        // px stays under.
        image.measure(View.MeasureSpec.makeMeasureSpec(317, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        // 297 px inside the padding at 1.586:1 is 187 px high, 207 px with the padding.
        assertEquals(317, image.measuredWidth)
        assertEquals(207, image.measuredHeight)
    }

    /** J12: the location permission answered after the page was recreated (turned) is saved. */
    @Test
    fun permissionAnsweredAfterRecreationIsSaved() {
        val device = Device()
        anna(device)
        device.launch(device.launcher())
        val first = openCard(device, 1)
        val providerId = UUID.fromString(first.card.providerId)
        // Recreated before the answer, so the permission result reaches the new instance, which
        // must still know its provider.
        first.recreate()
        val page = device.settle() as CardActivity

        page.onRequestPermissionsResult(101, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        Device.until { JoynApp.api.getCardNotificationSettings(providerId).blockingGet().LocationServicesEnabled == false }
    }

    /** A card page opened with the membership's id, as the splash screen's partner link does, shows the card. */
    @Test
    fun cardPageOpensByMembershipId() {
        val device = Device()
        anna(device)
        val carousel = device.launch(device.launcher())!!.findViewById<RecyclerView>(R.id.carouselView)
        // Waits until both cards are in the carousel, which shows the server's cards are loaded.
        Device.until { carousel.adapter!!.itemCount == 2 }
        // The only card that is not manual is the partner card, and its Id is the membership id
        // passed below.
        val kaffebaren = JoynApp.api.getCards().blockingGet().first { !it.isManualCard() }

        val page = device.launch(CardActivity.create(device.app, kaffebaren.Id))
        device.after(Duration.ofSeconds(1))
        assertTrue(page.findViewById<View>(R.id.tilesGridView).isShown)
    }

    /** J13: a custom card whose provider settings are missing still shows full screen. */
    @Test
    fun customCardWithoutProviderSettingsShowsFullScreen() {
        val device = Device()
        anna(device)
        device.launch(device.launcher())
        // Clears the provider settings on the page's card model before the full-screen view is
        // launched by cardId.
        val gym = openCard(device, 0).card.apply { providerSettings = null }

        val full = device.launch(CardFullscreenActivity.create(device.app, gym.cardId))
        assertEquals("Gym", full.findViewById<TextView>(R.id.txtIssuer).text.toString())
    }
}
