package com.dallaren.joyn.cards

import android.app.Activity
import android.content.DialogInterface
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CheckedTextView
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.start.Device
import com.dallaren.joyn.ui.adapters.FieldRecyclerAdapter
import com.dallaren.joyn.ui.MainActivity
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.viewmodel.MembershipInfoViewModel
import com.dallaren.joyn.views.DropDownHolderView
import com.dallaren.joyn.views.TitleTextHolderView
import io.reactivex.functions.Consumer
import com.dallaren.joyn.views.ButtonHolderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CardSettingsTest {

    private val device = Device()

    /** Anna's Kaffebaren card page, its location question answered no. */
    private fun kaffebarenPage(): CardActivity {
        anna(device)
        device.launch(device.launcher())
        val page = openCard(device, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        return page
    }

    /** The card page with its profile (the Settings tile) open and its fields shown. */
    private fun kaffebarenProfile(): CardActivity {
        val page = kaffebarenPage()
        tapTile(device, "Settings")
        device.settle()
        Device.until { page.findViewById<RecyclerView>(R.id.customFields).childCount > 0 }
        return page
    }

    /** J14: a partner card's push switch is saved, and the membership deleted after its confirmation. */
    @Test
    fun pushSwitchSavedAndMembershipDeleted() {
        val page = kaffebarenPage()
        val providerId = UUID.fromString(page.card.providerId)
        shadowOf(page).clickMenuItem(R.id.card_settings_menu)
        device.settle()

        val push = page.findViewById<SwitchCompat>(R.id.notificationsRadioCardSettings)
        Device.until { push.isChecked }
        push.isChecked = false
        Device.until { JoynApp.api.getCardNotificationSettings(providerId).blockingGet().ReceivePushNotifications == false }

        device.after(Duration.ofSeconds(1))
        page.findViewById<View>(R.id.removeMembershipButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(device.settle() is MainActivity)
        assertFalse(DataManager.hasMembership(providerId.toString()))
        assertTrue(JoynApp.api.getMemberships(0).blockingGet().changed!!.none { it.providerId == providerId.toString() })
    }

    /** J15: the card's profile refuses empty required fields, then saves the new name to the server. */
    @Test
    fun membershipInfoSavedToTheServer() {
        val page = kaffebarenProfile()
        assertEquals("Anna", formField(page, "First name").getContent())

        formField(page, "First name").getEditText().setText("")
        page.findViewById<View>(R.id.btnSave).performClick()
        device.settle()
        assertTrue(formField(page, "First name").hasError())

        formField(page, "First name").getEditText().setText("Annika")
        formField(page, "E-mail").getEditText().setText("anna@mail.example")
        page.findViewById<View>(R.id.btnSave).performClick()
        device.settle()
        assertEquals("Annika", JoynApp.api.getCustomProfileFields(101).blockingGet().fields.first { it.memberProperty == "firstName" }.value)
    }

    /** The profile's rows, bound again, keep what they hold: fields editable again once re-enabled, an unticked box unticked. */
    @Test
    fun membershipInfoRowsKeepTheirStateWhenBoundAgain() {
        val page = kaffebarenProfile()
        val list = page.findViewById<RecyclerView>(R.id.customFields)
        val rows = list.adapter as FieldRecyclerAdapter
        rows.enabled = false
        device.settle()
        rows.enabled = true
        device.settle()
        assertTrue(formField(page, "First name").isEditableInternal)

        val news = Field().apply { label = "News"; inputType = "CHECKBOX"; isEditable = true; value = "true" }
        rows.setFields(listOf(news))
        device.settle()
        list.getChildAt(0).findViewById<CheckedTextView>(R.id.checkbox).performClick()
        rows.notifyDataSetChanged()
        device.settle()
        assertEquals("false", news.value)
        assertFalse(list.getChildAt(0).findViewById<CheckedTextView>(R.id.checkbox).isChecked)
    }

    /** J15: saving a card whose provider settings are missing reports a failure and ends the update. */
    @Test
    fun saveWithoutProviderSettingsFails() {
        val card = CardModel().apply { providerId = UUID.randomUUID().toString(); providerSettings = null }
        val model = MembershipInfoViewModel(device.app, card)
        var failed = false
        model.saveCard(Robolectric.buildActivity(Activity::class.java).get(), Consumer<Parcelable> { }, Consumer<Void> { failed = true })
        assertTrue(failed)
        assertEquals(false, model.updating.value)
    }

    /** The form fields read their layout attributes: sizes as pixels on a dense screen, and the drop-down's own editable flag. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun formFieldsReadTheirLayoutAttributes() {
        val text = TitleTextHolderView(device.app, Robolectric.buildAttributeSet().addAttribute(R.attr.tth_titleTextSize, "20dp").build())
        val dropDown = DropDownHolderView(device.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ddv_isEditable, "true").addAttribute(R.attr.ddv_titleTextSize, "20dp").build())
        // 20dp is 40 px at xhdpi; an editable drop-down shows its spinner.
        assertEquals(listOf(40f, 40f, View.VISIBLE),
                listOf(text.titleTextView.textSize, dropDown.titleTextView.textSize, dropDown.findViewById<View>(R.id.dropDownSpinner).visibility))
    }

    /** J15: a save from the unsaved-changes question that fails leaves the save button for another try. */
    @Test
    fun failedSaveFromTheQuestionLeavesSaveEnabled() {
        val page = kaffebarenProfile()
        formField(page, "First name").getEditText().setText("Annika")
        formField(page, "E-mail").getEditText().setText("anna@mail.example")
        // The membership has gone from the server meanwhile, so the save fails.
        JoynApp.api.deleteCard(UUID.fromString(page.card.providerId)).blockingAwait()

        page.onBackPressed()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.settle()
        assertTrue(page.findViewById<View>(R.id.btnSave).isEnabled)
    }

    /** J15: a custom card's edit, kept over a trip to the scanner, is still asked about on Back. */
    @Test
    fun customCardEditKeptOverTheScannerIsAskedAbout() {
        anna(device)
        device.launch(device.launcher())
        val page = openCard(device, 0)
        tapTile(device, "Settings")
        device.settle()
        page.findViewById<TitleTextHolderView>(R.id.manualPartnerProviderTextHolderView).getEditText().setText("Gym and Spa")

        page.findViewById<ButtonHolderView>(R.id.barcodeButtonHolderView).contentContainer.performClick()
        device.settle().onBackPressed()
        assertTrue(device.settle() === page)
        page.onBackPressed()
        device.settle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(page.findViewById<View>(R.id.manualPartnerProviderTextHolderView).isShown)
    }
}
