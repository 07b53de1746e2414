package com.dallaren.joyn.membership

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.cards.formField
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.start.Device
import com.dallaren.joyn.ui.membership.AddMembershipActivity
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.views.TitleTextHolderView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

/** J11: memberships added from the main screen's button, each ending on its new card. */
@RunWith(RobolectricTestRunner::class)
class AddMembershipTest {
    private val device = Device()

    /** The partner list opened by the main screen's button, once loaded. */
    private fun openList(number: String): RecyclerView {
        device.signUpFromLauncher("46", number, "Cia", "Berg")
        val main = device.launch(device.launcher())
        device.after(Duration.ofSeconds(1))
        main.findViewById<View>(R.id.fab).performClick()
        val list = device.settle()!!.findViewById<RecyclerView>(R.id.companyList)
        Device.until { list.adapter!!.itemCount > 3 }
        device.after(Duration.ofSeconds(1))
        return list
    }

    /** Taps the partner's row in the list. */
    private fun tapPartner(list: RecyclerView, name: String): Activity {
        val found = ArrayList<View>()
        list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT)
        var row = found.first()
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        return device.settle()!!
    }

    /** J11a, e: a basic partner's form refuses the missing required number, then registers it. */
    @Test
    fun basicPartnerRegisteredFromTheListOpensItsCard() {
        val form = tapPartner(openList("707000111"), "Bokklubben")
        assertTrue(form is AddMembershipActivity)
        device.after(Duration.ofSeconds(1))
        val submit = form.findViewById<View>(R.id.updateInfoMembershipButton)
        submit.performClick()
        device.settle()
        assertTrue(formField(form, "Member number").hasError())
        assertFalse(DataManager.hasMembership("5e8a1c3b-9d2f-4b7e-a6c4-1f3e5a7c9b03"))

        formField(form, "Member number").getEditText().setText("BK-4711")
        submit.performClick()
        val card = device.settle()

        assertTrue(card is CardActivity)
        assertTrue(DataManager.hasMembership("5e8a1c3b-9d2f-4b7e-a6c4-1f3e5a7c9b03"))
    }

    /** J11f: the list's last row adds a custom card, which opens. */
    @Test
    fun customCardAddedAndOpened() {
        openList("707000112").findViewById<View>(R.id.other_membership_item).performClick()
        val list = device.settle()!!
        device.after(Duration.ofSeconds(1))
        list.findViewById<TitleTextHolderView>(R.id.txtIssuer).getEditText().setText("Simhallen")
        list.findViewById<TitleTextHolderView>(R.id.txtMemberNumber).getEditText().setText("S-12")
        list.findViewById<View>(R.id.updateInfoMembershipButton).performClick()
        val card = device.settle()

        assertTrue(card is CardActivity)
        assertTrue(Device.texts(card).toString(), Device.texts(card).contains("Simhallen"))
    }

    /** J11b: a partner's promotion finds the member the server knows by the number and adds the membership. */
    @Test
    fun existingMembershipFoundAndAdded() {
        val promotion = tapPartner(openList("701234567"), "Kaffebaren")
        device.after(Duration.ofSeconds(1))
        promotion.findViewById<View>(R.id.btnRegister).performClick()
        val card = device.settle()

        assertTrue(card is CardActivity)
        assertTrue(DataManager.hasMembership("3f1c2a5e-7d4b-4c61-9a0e-5b8d2f6c1a01"))
    }
}
