package com.dallaren.joyn.membership

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.R
import com.dallaren.joyn.cards.formField
import com.dallaren.joyn.data.DataManager
import com.dallaren.joyn.data.model.MembershipForConnectionModel
import com.dallaren.joyn.start.Device
import com.dallaren.joyn.ui.adapters.CompanyCheckableRecyclerAdapter
import com.dallaren.joyn.ui.adapters.CompanyCheckableRecyclerAdapter.CheckableCompanyItem
import com.dallaren.joyn.ui.membership.AddMembershipActivity
import com.dallaren.joyn.ui.membership.AddMembershipPartnerUpdateProfileFragment
import com.dallaren.joyn.ui.membership.AddPartnerPromotionFragment
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.ui.useraccount.UserAccountProfileActivity
import com.dallaren.joyn.viewmodel.AddMembershipListModel
import com.dallaren.joyn.views.TitleTextHolderView
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.util.UUID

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

    /** The partner filter stays on when the partner list arrives after the box was ticked: basic partners stay out. */
    @Test
    fun partnerFilterKeptWhenTheListComesAgain() {
        val list = openList("707000113")
        val screen = device.top() as FragmentActivity
        screen.findViewById<CheckBox>(R.id.partnerFilterCheckBox).performClick()
        assertEquals(3, list.adapter!!.itemCount) // Kaffebaren, Sportkedjan and the custom card row

        ViewModelProviders.of(screen).get(AddMembershipListModel::class.java).reloadPartnerList()
        device.settle()
        assertEquals(3, list.adapter!!.itemCount)
    }

    /** A found membership's row, bound again to another one while scrolling, shows that one's own tick. */
    @Test
    fun foundMembershipRowReboundShowsItsOwnTick() {
        val items = listOf("Kaffebaren", "Sportkedjan").mapIndexed { i, name ->
            CheckableCompanyItem(MembershipForConnectionModel(i, UUID.randomUUID(), name, "", emptyList(), UUID.randomUUID()), true)
        }
        val adapter = CompanyCheckableRecyclerAdapter(items)
        val row = adapter.createViewHolder(FrameLayout(Robolectric.buildActivity(Activity::class.java).setup().get()), 0)
        adapter.bindViewHolder(row, 0)
        row.itemView.performClick()
        adapter.bindViewHolder(row, 1)

        assertFalse(items[0].checked)
        assertTrue(row.title.isChecked)
    }

    /** A partner that does not find the member asks for a profile update, which leaves once the profile is saved. */
    @Test
    fun profileUpdateRequestLeavesOnceTheProfileIsSaved() {
        val promotion = tapPartner(openList("707000114"), "Sportkedjan") as FragmentActivity
        device.after(Duration.ofSeconds(1))
        promotion.findViewById<View>(R.id.btnRegister).performClick()
        device.after(Duration.ofSeconds(1))
        promotion.findViewById<View>(R.id.notAMemberJoynTextView).performClick()
        device.settle()
        promotion.findViewById<View>(R.id.joynPlusMembershipExpiredNotificationBackground).performClick()
        val profile = device.settle()
        assertTrue(profile is UserAccountProfileActivity)

        profile!!.findViewById<View>(R.id.btnSubmit).performClick()
        assertSame(promotion, device.settle())
        assertFalse(promotion.supportFragmentManager.findFragmentById(android.R.id.content) is AddMembershipPartnerUpdateProfileFragment)
    }

    /** A brand invite whose partner is found while the screen is away shows its promotion on return. */
    @Test
    fun brandInviteFoundWhileAwayShowsOnReturn() {
        device.signUpFromLauncher("46", "707000115", "Cia", "Berg")
        val invite = Robolectric.buildActivity(AddMembershipActivity::class.java, AddMembershipActivity.create(device.app, "102"))
        synchronized(Device.server) { // the stand-in answers once the screen is away
            invite.setup().pause().stop()
        }
        device.settle()
        invite.restart().resume()

        assertTrue(invite.get().supportFragmentManager.findFragmentById(android.R.id.content) is AddPartnerPromotionFragment)
    }

    /** A view link that names no partner closes instead of crashing. */
    @Test
    fun viewLinkWithoutPartnerCloses() {
        val link = Robolectric.buildActivity(AddMembershipActivity::class.java,
                AddMembershipActivity.create(device.app, Uri.parse("joyn://addmembership"))).setup()
        assertTrue(link.get().isFinishing)
    }

    /** A basic partner's form whose fields fail to load after the screen was recreated shows the offline view, without a crash. */
    @Test
    fun formFieldsFailingAfterRecreationShowOffline() {
        device.signUpFromLauncher("46", "707000116", "Cia", "Berg")
        val unknown = JoynApp.api.getAllAvailableMemberships().blockingGet().first { it.Name == "Bokklubben" }.copy(Id = 999)
        val crashes = ArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        try {
            val form = Robolectric.buildActivity(AddMembershipActivity::class.java, AddMembershipActivity.create(device.app, unknown))
            synchronized(Device.server) { // the stand-in answers once the first screen is gone
                form.setup()
                form.recreate()
            }
            device.settle()
            assertTrue(crashes.toString(), crashes.isEmpty())
            assertEquals(View.VISIBLE, form.get().findViewById<View>(R.id.noInternetHolderLayout).visibility)
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
    }
}
