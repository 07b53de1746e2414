/*
 * Checks how CardModel derives expiry, pending state, barcode validity and card text from a Card
 * and a Membership whose details sit in a JSON data string. membership stores each Membership in
 * the default Realm because the model reads the stored copy again. The first test relies on that:
 * it edits the stored data and watches the same CardModel change. merge joins a partner card with
 * its membership, while fromMembership builds a custom card from the membership alone.
 */
package com.dallaren.joyn.cards

import com.dallaren.joyn.data.model.Card
import com.dallaren.joyn.data.model.CardDefinition
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.data.model.Membership
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CardModelTest {

    /** Stored as DataManager stores memberships, since the expiry is re-read from Realm. */
    private fun membership(type: String, status: String, data: String, providerId: String = "") =
            Membership(id = UUID.randomUUID().toString(), providerId = providerId, membershipType = type,
                    status = status, data = data).also { m -> Realm.getDefaultInstance().executeTransaction { it.copyToRealm(m) } }

    @Test
    fun expiryPendingAndBarcodeRules() {
        // A partner card expires by externalExpiryDateUtc and takes the provider's barcode type.
        val providerId = UUID.randomUUID().toString()
        // externalExpiryDateUtc is in 2001 while validTo is 2999, so the card being expired shows
        // that a partner card goes by externalExpiryDateUtc.
        val partner = membership("Partner", "Pending",
                """{"externalExpiryDateUtc":"2001-01-31T00:00:00Z","validTo":"2999-12-31","joyn:barcode":"5901234123457"}""", providerId)
        val card = Card().apply {
            this.providerId = providerId
            // The barcode value has 13 digits, and its type is taken from the card's provider
            // settings, not from the membership data.
            providerSettings!!.defaultBarcodeType = "EAN13"
            cardDefinitions.add(CardDefinition().apply { id = "definition"; cardTextLineOne = "[firstname]" })
        }
        val partnerCard = CardModel().apply { merge(card, partner) }
        assertTrue(partnerCard.isPartnerCard && partnerCard.isPending && partnerCard.isExpired)
        // cardId comes from the card definition's id.
        assertEquals("definition", partnerCard.cardId)
        assertTrue(partnerCard.hasValidBarcode())
        assertEquals("EAN13", partnerCard.barcodeType)

        // A custom card expires by validTo; its stored membership is re-read, so later data counts.
        val custom = membership("Custom", "Active",
                """{"issuer":"Gym","validTo":"2001-01-31","joyn:barcode":"12345","joyn:barcodeType":"unknown"}""")
        val customCard = CardModel().apply { fromMembership(custom, true) }
        assertTrue(customCard.isManualCard && customCard.isExpired && !customCard.isPending)
        // The issuer in the data becomes the provider name of a custom card.
        assertEquals("Gym", customCard.providerSettings!!.name)
        assertEquals("12345", customCard.barcodeValue)
        // A barcode type of unknown makes the barcode invalid even though a value is present.
        assertFalse(customCard.hasValidBarcode())
        // Changes the stored membership, not the custom object the model was built from.
        Realm.getDefaultInstance().executeTransaction {
            it.where(Membership::class.java).equalTo("id", custom.id).findFirst()!!.data =
                    """{"issuer":"Gym","validTo":"2999-12-31","joyn:barcode":"12345","joyn:barcodeType":"Code128"}"""
        }
        // The same model now reads validTo 2999 and Code128, so it is no longer expired and its
        // barcode is valid.
        assertFalse(customCard.isExpired)
        assertTrue(customCard.hasValidBarcode())
    }

    /** A card text line's one-character words hold no placeholder and are left out. */
    @Test
    fun cardTextSkipsOneCharacterWords() {
        val providerId = UUID.randomUUID().toString()
        val card = Card().apply {
            this.providerId = providerId
            cardDefinitions.add(CardDefinition().apply { id = "definition"; cardTextLineOne = "[firstname] & [lastname]" })
        }
        val model = CardModel().apply { merge(card, membership("Partner", "Active", """{"firstname":"Ann","lastname":"Lee"}""", providerId)) }
        // The single space in "Ann Lee" shows that the "&" word is dropped together with its
        // separator.
        assertEquals("Ann Lee", model.cardTextLineOne)
    }
}
