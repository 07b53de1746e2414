/*
 * Launches the partner settings, benefits and contact screens through Device against Device.server
 * and checks what they show and save. Most tests sign a user up, and kaffebaren() also adds the
 * membership the server already holds for that number. The tests then poll with Device.until until
 * the asynchronous loads reach the screen. Two tests change process-wide state: one swaps the Rx
 * schedulers for trampolines only while launching, and the other tears Glide down before
 * launching.
 */
package com.dallaren.joyn.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.data.model.Benefit;
import com.dallaren.joyn.data.model.CardImage;
import com.dallaren.joyn.data.model.ManualMembership;
import com.dallaren.joyn.data.model.NewCard;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.adapters.BenefitsRecyclerAdapter;
import com.dallaren.joyn.ui.partner.PartnerBenefits;
import com.dallaren.joyn.ui.partner.PartnerContact;
import com.dallaren.joyn.ui.partner.PartnerSettingsActivity;
import com.dallaren.joyn.ui.partner.PartnerSettingsManualFragment;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.Collections;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The partner screens of the older versions, started as the host would, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PartnerScreensTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own Device.
     */
    private final Device device = new Device();

    /** A signed-in user whose number the stand-in's Kaffebaren (partner 101) knows, with that membership added. */
    private NewCard kaffebaren() {
        // Signs up, asks the API to add every membership the server holds for this number, and
        // returns card get(0), which assumes that membership is the first card listed.
        device.signUp("46", "701234567", "Anna", "Svensson");
        JoynApp.getApi().addAllExisting().blockingGet();
        return JoynApp.getApi().getCards().blockingGet().get(0);
    }

    @Test
    public void settingsShowAndSaveTheNotificationsTheServerHolds() {
        NewCard card = kaffebaren();
        // Polls until the title reads the partner name before checking the switch, so the
        // assertions run against the bound card.
        Activity settings = device.launch(PartnerSettingsActivity.Companion.makeIntent(device.app, card));
        SwitchCompat notifications = settings.findViewById(R.id.notifications_radio);
        Device.until(() -> "Kaffebaren".contentEquals(settings.getTitle()));

        assertTrue(notifications.isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.btnSave).getVisibility()); // a loyalty partner's settings are not edited here

        // The tap has to reach the server: the test polls the API's partner settings tile until
        // notifications read false.
        notifications.performClick();
        Device.until(() -> !JoynApp.getApi().getPartnerSettingsTile(card.getProviderId()).blockingGet().getNotifications());
    }

    @Test
    public void benefitsShowThePartnersMemberBenefits() {
        NewCard card = kaffebaren();
        Activity benefits = device.launch(PartnerBenefits.Companion.create(device.app, card.getProviderId()));
        Device.until(() -> Device.texts(benefits).contains("Every tenth coffee free"));

        RecyclerView list = benefits.findViewById(R.id.recyclerView);
        // Rows further down are not bound until scrolled to, so their text would be missing from
        // Device.texts before this scroll.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Device.until(() -> Device.texts(benefits).contains("Autumn blend first")); // a members-only benefit
    }

    /** A benefit whose image has no ratio still shows, with the links in its body made tappable. */
    @Test
    public void benefitWithoutImageRatioShowsWithLinkedBody() {
        NewCard card = kaffebaren();
        Activity benefits = device.launch(PartnerBenefits.Companion.create(device.app, card.getProviderId()));
        RecyclerView list = benefits.findViewById(R.id.recyclerView);
        // A hand-built benefit whose image is served by Device.server and whose body holds one
        // https link; it is bound straight through a new adapter, with no layout pass of the list.
        Benefit shop = new Benefit(9, "shop", "Beans to order", null, Device.server.baseUrl() + "/images/shop.png", null,
                "Order at https://kaffebaren.example", null, null, null, null, null, null, null, true, true, null);
        BenefitsRecyclerAdapter adapter = new BenefitsRecyclerAdapter(new ArrayList<>(Collections.singletonList(shop)), list, "");
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);

        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.benefitImageView).getVisibility());
        // getUrls returns the URL spans in the bound text, so 1 means the single link in the body
        // was made tappable.
        assertEquals(1, ((TextView) row.itemView.findViewById(R.id.bodyTextView)).getUrls().length);
    }

    @Test
    public void contactShowsThePartnersContactDetails() {
        device.signUp("46", "701234567", "Anna", "Svensson");
        Activity contact = device.launch(PartnerContact.Companion.create(device.app, 101));
        // Waits for the phone line, then checks the other details against one snapshot of the
        // screen's texts.
        Device.until(() -> Device.texts(contact).contains("TLF. +4681234567"));

        List<String> texts = Device.texts(contact);
        assertTrue(texts.contains("hej@kaffebaren.example"));
        assertTrue(texts.contains("Storgatan 1"));
        assertTrue(texts.contains("11122 Stockholm"));
        assertTrue(texts.contains("Open weekdays 06:30-19:00, weekends 09:00-17:00."));
        // isShown is true only when the section and every ancestor are visible.
        assertTrue(contact.findViewById(R.id.mapSection).isShown());
    }

    @Test
    public void contactTileBeforeTheMapIsShownOnTheMap() {
        device.signUp("46", "701234567", "Anna", "Svensson");
        // The tile is handled at once, as a quick network would have it, before the map is handed over.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
        Activity contact;
        try {
            contact = device.launch(PartnerContact.Companion.create(device.app, 101));
        } finally {
            // Reset in finally, so the handlers don't carry into later tests even when launch
            // throws.
            RxJavaPlugins.reset();
            RxAndroidPlugins.reset();
        }
        // A one-element array lets the callback write a result; the callback runs only once settle
        // drains the looper.
        boolean[] zoom = new boolean[1];
        ((MapView) contact.findViewById(R.id.mapView)).getMapAsync(map -> zoom[0] = map.getUiSettings().isZoomControlsEnabled());
        device.settle();
        assertTrue(zoom[0]);
    }

    @Test
    public void cardPictureFullScreenTakesTheSettingsObserversWithItsView() throws Exception {
        device.signUp("46", "701234567", "Anna", "Svensson");
        UUID id = UUID.randomUUID();
        // A manual card whose expiry date lies ahead, so the settings screen opens for a current
        // card.
        NewCard gym = JoynApp.getApi().addManualMembership(new ManualMembership(id, "Gym", "G-77", "96385074", "EAN8", "2030-01-31")).blockingGet();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a blank 120x80 RGB image as JPEG in memory and uploads it Base64-encoded as the
        // card's front picture.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        JoynApp.getApi().addUserCardImage(id, 0, new CardImage(Base64.getEncoder().encodeToString(jpeg.toByteArray()), "front", ".jpg")).blockingAwait();

        // Glide outlives the test's new process, and with it the signing keys of an earlier test.
        Glide.tearDown();
        FragmentActivity settings = (FragmentActivity) device.launch(PartnerSettingsActivity.Companion.makeIntent(device.app, gym));
        PartnerSettingsManualFragment fragment = (PartnerSettingsManualFragment) settings.getSupportFragmentManager().getFragments().get(0);
        ImageView front = settings.findViewById(R.id.frontPictureOfCard);
        // Waits until the front view holds a TransitionDrawable before tapping it, so the tap
        // opens a loaded picture.
        Device.until(() -> front.getDrawable() instanceof TransitionDrawable);
        front.performClick();
        device.settle();
        // Once the picture is open full screen, both of the model's observables must have lost
        // every observer that the settings fragment had registered.
        assertFalse(fragment.getModel().getLoadFrontOfCard().hasObservers());
        assertFalse(fragment.getModel().getUpdating().hasObservers());
    }
}
