package com.dallaren.joyn.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataCallback
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.data.model.Membership
import com.dallaren.joyn.messages.SyncTest
import com.dallaren.joyn.start.Device
import com.dallaren.joyn.ui.adapters.CarouselRecyclerAdapter
import com.dallaren.joyn.ui.adapters.LogoAdapter
import com.dallaren.joyn.ui.partner.CarouselCardViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CarouselTest {

    /** J6: the launcher opens the carousel with the user's cards, their badges and the barcode. */
    @Test
    fun carouselShowsTheCardsWithBadgesAndBarcode() {
        val device = Device()
        anna(device)
        SyncTest.sync(device.app)
        val main = device.launch(device.launcher())
        val carousel = main.findViewById<RecyclerView>(R.id.carouselView)
        Device.until { carousel.adapter!!.itemCount == 2 }
        device.after(Duration.ofSeconds(1))

        val gym = carousel.findViewHolderForAdapterPosition(0) as CarouselRecyclerAdapter.BadgedCardViewHolder
        val cafe = carousel.findViewHolderForAdapterPosition(1) as CarouselRecyclerAdapter.BadgedCardViewHolder
        assertEquals("Gym", gym.itemView.findViewById<TextView>(R.id.carouselCardName).text.toString())
        assertEquals("Kaffebaren", cafe.itemView.findViewById<TextView>(R.id.carouselCardName).text.toString())
        // The custom card has expired: no barcode button. The partner card's three messages are unread.
        assertEquals(View.GONE, gym.barcodeButtonCarousel.visibility)
        assertEquals(View.VISIBLE, gym.itemView.findViewById<View>(R.id.card_expired_label).visibility)
        assertEquals(View.VISIBLE, cafe.barcodeButtonCarousel.visibility)
        assertEquals(3, cafe.badge!!.count)

        cafe.barcodeButtonCarousel.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("KB100234", dialog.findViewById<TextView>(R.id.txtMemberNumber).text.toString())
        assertNotNull((dialog.findViewById<ImageView>(R.id.imageView).drawable))
    }

    /** Scrolled, each card has the scale of the place it has now: shrunk above the middle, full below. */
    @Test
    fun scrolledCardsScaleByTheirNewPlace() {
        val device = Device()
        anna(device)
        for (name in listOf("Library", "Pool", "Cinema")) JoynApp.api.addManualMembership(ManualMembership(UUID.randomUUID(), name)).blockingGet()
        val main = device.launch(device.launcher())
        val carousel = main.findViewById<RecyclerView>(R.id.carouselView)
        Device.until { carousel.adapter!!.itemCount == 5 }
        device.after(Duration.ofSeconds(1))

        carousel.scrollBy(0, 100)
        assertTrue(carousel.computeVerticalScrollOffset() > 0)
        val zoom = carousel.layoutManager!!
        val mid = zoom.height / 2f
        for (i in 0 until zoom.childCount) {
            val card = zoom.getChildAt(i)!!
            val cardMid = (zoom.getDecoratedTop(card) + zoom.getDecoratedBottom(card)) / 2f
            val scale = if (cardMid < mid) 1 - 0.15f * Math.min(0.9f * mid, mid - cardMid) / (0.9f * mid) else 1f
            assertEquals(scale * 0.95f, card.scaleX, 0.001f)
        }
    }

    /** J6 with no cards: the popular partners show as logos, and one opens AddMembershipActivity. */
    @Test
    fun withoutCardsThePopularPartnersOpenAddMembership() {
        val device = Device()
        device.signUpFromLauncher("46", "709876543", "Bo", "Ek")
        val main = device.launch(device.launcher())
        val logos = main.findViewById<RecyclerView>(R.id.gridPopularCards)
        Device.until { logos.adapter?.itemCount == 3 }
        assertEquals(View.VISIBLE, logos.visibility)
        device.after(Duration.ofSeconds(1))

        logos.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        device.settle()
        assertEquals("AddMembershipActivity", device.history.last())
    }

    /** A popular logo that showed the loyalty partner's label hides it when bound again to another partner. */
    @Test
    fun popularLogoBoundAgainShowsThePartnerLabelOnlyForLoyalty() {
        val device = Device()
        device.signUpFromLauncher("46", "709876544", "Bo", "Ek")
        val logos = device.launch(device.launcher())!!.findViewById<RecyclerView>(R.id.gridPopularCards)
        Device.until { logos.adapter?.itemCount == 3 }
        device.after(Duration.ofSeconds(1))
        val holders = (0 until 3).map { logos.findViewHolderForAdapterPosition(it) as LogoAdapter.MostPopularVH }
        val loyalty = holders.indexOfFirst { it.partnerLabel.visibility == View.VISIBLE } // Kaffebaren
        assertEquals(1, holders.count { it.partnerLabel.visibility == View.VISIBLE })

        (logos.adapter as LogoAdapter).bindViewHolder(holders[loyalty], (loyalty + 1) % 3)
        assertEquals(View.GONE, holders[loyalty].partnerLabel.visibility)
    }

    /** The card names DataManager hands over once its fetch is done. */
    private fun fetchedNames(device: Device): List<String?> {
        val results = ArrayList<List<CardModel>>()
        DataManager.getCards(object : DataCallback<List<CardModel>> {
            override fun onSuccess(data: List<CardModel>) {
                results.add(data)
            }
        })
        device.settle()
        return results.last().map { if (it.isManualCard) it.issuer else it.providerSettings?.name }.sortedBy { it }
    }

    /** DataManager's merge: the next fetch, since its stamp, drops the card the server deleted and adds the new one. */
    @Test
    fun nextFetchAppliesChangedAndDeletedMemberships() {
        val device = Device()
        val gym = anna(device)
        assertEquals(listOf("Gym", "Kaffebaren"), fetchedNames(device))

        JoynApp.api.deleteCard(gym.ManualMembershipGuid).blockingAwait()
        JoynApp.api.addManualMembership(ManualMembership(UUID.randomUUID(), "Library")).blockingGet()
        assertEquals(listOf("Kaffebaren", "Library"), fetchedNames(device))
    }

    /** The carousel's first holder, showing the expired Gym, and the cards of the carousel. */
    private fun gymHolder(device: Device): Pair<CarouselCardViewHolder, List<CardModel>> {
        anna(device)
        val carousel = device.launch(device.launcher())!!.findViewById<RecyclerView>(R.id.carouselView)
        Device.until { carousel.adapter!!.itemCount == 2 }
        device.after(Duration.ofSeconds(1))
        return Pair(carousel.findViewHolderForAdapterPosition(0) as CarouselCardViewHolder, (carousel.adapter as CarouselRecyclerAdapter).items)
    }

    /** J6: a holder that showed an expired card, bound again to a pending one, shows only the pending label. */
    @Test
    fun reboundHolderShowsOnlyThePendingLabel() {
        val device = Device()
        val (holder, cards) = gymHolder(device)
        DataManager.realm.executeTransaction { realm ->
            realm.where(Membership::class.java).findAll().first { it.providerId.equals(cards[1].providerId, true) }.status = "Pending"
        }

        holder.bind(cards[1])
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.card_pending_label).visibility)
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.card_expired_label).visibility)
    }

    /** J6: a custom card whose provider settings are missing binds with its name. */
    @Test
    fun customCardWithoutProviderSettingsBinds() {
        val device = Device()
        val (holder, cards) = gymHolder(device)

        holder.bind(cards[0].apply { providerSettings = null })
        assertEquals("Gym", holder.itemView.findViewById<TextView>(R.id.carouselCardName).text.toString())
    }
}
