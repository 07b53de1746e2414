package com.dallaren.joyn.cards

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import com.dallaren.joyn.R
import com.dallaren.joyn.JoynApp
import com.dallaren.joyn.data.model.CardTile
import com.dallaren.joyn.data.model.Field
import com.dallaren.joyn.data.model.ManualMembership
import com.dallaren.joyn.start.Device
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.ui.partner.CarouselCardViewHolder
import com.dallaren.joyn.views.TitleTextHolderView
import java.time.Duration
import java.util.UUID

/**
 * Anna (+46 70 123 45 67) with the Kaffebaren membership the stand-in finds for her number and a
 * custom "Gym" card that has expired.
 */
fun anna(device: Device): ManualMembership {
    device.signUpFromLauncher("46", "701234567", "Anna", "Svensson")
    JoynApp.api.addAllExisting().blockingGet()
    val gym = ManualMembership(UUID.randomUUID(), "Gym", "G-77", "96385074", "EAN8", "2001-01-31")
    JoynApp.api.addManualMembership(gym).blockingGet()
    return gym
}

/** The card at the position in the carousel of the front MainActivity, opened by a tap. */
fun openCard(device: Device, position: Int): CardActivity {
    val carousel = device.top()!!.findViewById<RecyclerView>(R.id.carouselView)
    Device.until { carousel.adapter!!.itemCount > position }
    device.after(Duration.ofSeconds(1))
    (carousel.findViewHolderForAdapterPosition(position) as CarouselCardViewHolder).cardLayout.performClick()
    return device.settle() as CardActivity
}

/** The tile of the type on the card page, tapped once the clock allows another tap. */
fun tapTile(device: Device, type: String) {
    val tiles = device.top()!!.findViewById<RecyclerView>(R.id.tilesGridView)
    device.after(Duration.ofSeconds(1))
    (0 until tiles.adapter!!.itemCount).map { tiles.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { (it.tag as CardTile).type == type }.performClick()
}

/** The field of the form's customFields list (registration or membership info) with the label it shows. */
fun formField(screen: Activity, label: String): TitleTextHolderView {
    val fields = screen.findViewById<RecyclerView>(R.id.customFields)
    return (0 until fields.childCount).mapNotNull { fields.getChildAt(it).findViewById<View>(R.id.holder) }
            .first { (it.tag as? Field)?.getLokaliseLabel(screen) == label } as TitleTextHolderView
}
