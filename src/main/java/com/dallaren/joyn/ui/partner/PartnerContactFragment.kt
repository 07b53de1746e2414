/*
 * Shows a partner's contact tile loaded from the api: a markdown body, tappable phone and email
 * rows, an address and a map marker, each section shown or hidden by the tile's Show flags. Every
 * onResume fetches the tile again, stores it in mContactTile and draws it with displayContactTile.
 * The map arrives separately through getMapAsync, so the marker is placed by whichever of the two
 * arrives last. The fragment forwards its own lifecycle callbacks to the MapView.
 */
package com.dallaren.joyn.ui.partner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.PartnerContactTile
import com.dallaren.joyn.markdown.DefaultMarkdownRenderer
import com.dallaren.joyn.ui.common.FullscreenFragment
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers

class PartnerContactFragment : FullscreenFragment(R.layout.partner_contact_fragment) {
    override val titleRes: Int = R.string.Contact_tile_page_title_text
    private lateinit var map: GoogleMap
    /**
     * Set by PartnerContact.create under EXTRA_UID, and -1 when the arguments or that extra are
     * missing; it is read once, on first use in getContactTile.
     */
    private val partnerMembershipId: Int by lazy {
        (arguments?.get(Intent.EXTRA_UID) ?: -1) as Int
    }
    /**
     * Both click listeners read this tile, so they rely on the first load having finished before a
     * row is tapped.
     */
    private lateinit var mContactTile: PartnerContactTile

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tel: URI only opens the dialer with the number filled in. The user still has to
        // place the call.
        this.view!!.findViewById<RelativeLayout>(R.id.phoneSection).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mContactTile.Phone, null)))
        }

        this.view!!.findViewById<RelativeLayout>(R.id.emailSection).setOnClickListener {
            // The tile's address goes in as the single recipient, and Email!! relies on the row
            // being tappable only while the tile has an email.
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "plain/text"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mContactTile.Email!!))
            startActivity(Intent.createChooser(emailIntent, ""))
        }

        with(this.view!!) {
            // MapView needs its lifecycle forwarded by hand: onCreate here, then onResume,
            // onPause, onDestroy (in onDestroyView) and onLowMemory below.
            findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
            findViewById<MapView>(R.id.mapView).getMapAsync { googleMap ->
                map = googleMap
                // A contact tile that arrived before the map is shown again, now with its marker.
                if (::mContactTile.isInitialized) displayContactTile(mContactTile)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        view!!.findViewById<MapView>(R.id.mapView).onResume()
        // Reloading on every resume means the screen redraws with fresh data each time the user
        // comes back to it.
        getContactTile()
    }

    override fun onPause() {
        super.onPause()
        view!!.findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment's view is still there at this point
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onLowMemory() {
        view?.findViewById<MapView>(R.id.mapView)?.onLowMemory()
        super.onLowMemory()
    }

    private fun getContactTile() {
        // The subscription is kept in disposable. On success the tile is stored before it is
        // drawn, so the getMapAsync callback can redraw it later, and any error goes to
        // ErrorHandler.
        disposable.add(api.getPartnerContactTile(partnerMembershipId)
            .applySchedulers()
            .subscribe({
                mContactTile = it
                displayContactTile(it)
            }, { ErrorHandler.show(it) }))
    }

    /**
     * Each section is set on its own from its flag, so calling this again after a refresh or once
     * the map is ready simply sets visibility and text over again. If ShowBodyField is true but
     * MarkdownBody is null, the body section keeps whatever visibility it already had.
     */
    private fun displayContactTile(contactTile: PartnerContactTile) {
        if (contactTile.ShowBodyField) {
            if (contactTile.MarkdownBody != null) {
                // The markdown is rendered into styled spans, and SPANNABLE keeps that styling
                // when the text is set.
                val markdownBody: Spanned =
                    DefaultMarkdownRenderer().toSpanned(contactTile.MarkdownBody)
                val textView = view!!.findViewById<TextView>(R.id.body)
                textView.setText(markdownBody, TextView.BufferType.SPANNABLE)
                val relativeLayout: RelativeLayout =
                    view!!.findViewById(R.id.bodySection)
                relativeLayout.visibility = View.VISIBLE
            }
        } else {
            val relativeLayout: RelativeLayout = view!!.findViewById(R.id.bodySection)
            relativeLayout.visibility = View.GONE
        }

        if (contactTile.ShowPhoneField) {
            val relativeLayout: RelativeLayout =
                view!!.findViewById(R.id.phoneSection)
            relativeLayout.visibility = View.VISIBLE

            val textView: TextView = view!!.findViewById(R.id.phoneNumber)
            // Phone!! requires a number whenever ShowPhoneField is true. For example, a Phone of
            // "12345678" is shown as "TLF. 12345678".
            textView.text = "TLF. " + contactTile.Phone!!
        } else {
            val relativeLayout: RelativeLayout =
                view!!.findViewById(R.id.phoneSection)
            relativeLayout.visibility = View.GONE
        }

        if (contactTile.ShowEmailField) {
            val relativeLayout: RelativeLayout =
                view!!.findViewById(R.id.emailSection)
            relativeLayout.visibility = View.VISIBLE

            val textView: TextView = view!!.findViewById(R.id.email)
            textView.text = contactTile.Email
        } else {
            val relativeLayout: RelativeLayout =
                view!!.findViewById(R.id.emailSection)
            relativeLayout.visibility = View.GONE
        }

        if (contactTile.ShowAddressField) {
            val relativeLayout: RelativeLayout =
                view!!.findViewById(R.id.adressSection)
            relativeLayout.visibility = View.VISIBLE

            val adressTextView: TextView = view!!.findViewById(R.id.adress)
            adressTextView.text = contactTile.Street

            val postalTextView: TextView = view!!.findViewById(R.id.postal_city)
            // Postcode and city share one line, separated by a space. For example, "8000" and
            // "Aarhus" are shown as "8000 Aarhus".
            postalTextView.text = contactTile.PostCode + " " + contactTile.City
        } else {
            val relativeLayout: RelativeLayout =
                view!!.findViewById(R.id.adressSection)
            relativeLayout.visibility = View.GONE
        }

        if (contactTile.ShowMapField) {
            val relativeLayout: RelativeLayout = view!!.findViewById(R.id.mapSection)
            // The section is made visible before the map check, so the map view shows up even
            // while the marker is still waiting for the map.
            relativeLayout.visibility = View.VISIBLE
            // The marker is placed once getMapAsync has handed over the map.
            if (!::map.isInitialized) return

            val placeMarker = LatLng(contactTile.MapLatitude, contactTile.MapLongitude)
            map.addMarker(MarkerOptions().position(placeMarker))

            val uiSettings: UiSettings = map.uiSettings
            // The location button is turned off and zoom controls are turned on, so the user can
            // zoom around the marker.
            uiSettings.isMyLocationButtonEnabled = false
            uiSettings.isZoomControlsEnabled = true

            // The camera is centred on the same point as the marker at zoom level 15, which is
            // close enough to show individual streets.
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(contactTile.MapLatitude, contactTile.MapLongitude),
                    15f
                )
            )

            MapsInitializer.initialize(activity!!)
        } else {
            val relativeLayout: RelativeLayout = view!!.findViewById(R.id.mapSection)
            relativeLayout.visibility = View.GONE
        }
    }
}
