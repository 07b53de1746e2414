package com.dallaren.joyn.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.data.model.Benefit;
import com.dallaren.joyn.data.model.NewCard;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.adapters.BenefitsRecyclerAdapter;
import com.dallaren.joyn.ui.partner.PartnerBenefits;
import com.dallaren.joyn.ui.partner.PartnerContact;
import com.dallaren.joyn.ui.partner.PartnerSettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The partner screens of the older versions, started as the host would, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PartnerScreensTest {

    private final Device device = new Device();

    /** A signed-in user whose number the stand-in's Kaffebaren (partner 101) knows, with that membership added. */
    private NewCard kaffebaren() {
        device.signUp("46", "701234567", "Anna", "Svensson");
        JoynApp.getApi().addAllExisting().blockingGet();
        return JoynApp.getApi().getCards().blockingGet().get(0);
    }

    @Test
    public void settingsShowAndSaveTheNotificationsTheServerHolds() {
        NewCard card = kaffebaren();
        Activity settings = device.launch(PartnerSettingsActivity.Companion.makeIntent(device.app, card));
        SwitchCompat notifications = settings.findViewById(R.id.notifications_radio);
        Device.until(() -> "Kaffebaren".contentEquals(settings.getTitle()));

        assertTrue(notifications.isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.btnSave).getVisibility()); // a loyalty partner's settings are not edited here

        notifications.performClick();
        Device.until(() -> !JoynApp.getApi().getPartnerSettingsTile(card.getProviderId()).blockingGet().getNotifications());
    }

    @Test
    public void benefitsShowThePartnersMemberBenefits() {
        NewCard card = kaffebaren();
        Activity benefits = device.launch(PartnerBenefits.Companion.create(device.app, card.getProviderId()));
        Device.until(() -> Device.texts(benefits).contains("Every tenth coffee free"));

        RecyclerView list = benefits.findViewById(R.id.recyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Device.until(() -> Device.texts(benefits).contains("Autumn blend first")); // a members-only benefit
    }

    /** A benefit whose image has no ratio still shows, with the links in its body made tappable. */
    @Test
    public void benefitWithoutImageRatioShowsWithLinkedBody() {
        NewCard card = kaffebaren();
        Activity benefits = device.launch(PartnerBenefits.Companion.create(device.app, card.getProviderId()));
        RecyclerView list = benefits.findViewById(R.id.recyclerView);
        Benefit shop = new Benefit(9, "shop", "Beans to order", null, Device.server.baseUrl() + "/images/shop.png", null,
                "Order at https://kaffebaren.example", null, null, null, null, null, null, null, true, true, null);
        BenefitsRecyclerAdapter adapter = new BenefitsRecyclerAdapter(new ArrayList<>(Collections.singletonList(shop)), list, "");
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);

        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.benefitImageView).getVisibility());
        assertEquals(1, ((TextView) row.itemView.findViewById(R.id.bodyTextView)).getUrls().length);
    }

    @Test
    public void contactShowsThePartnersContactDetails() {
        device.signUp("46", "701234567", "Anna", "Svensson");
        Activity contact = device.launch(PartnerContact.Companion.create(device.app, 101));
        Device.until(() -> Device.texts(contact).contains("TLF. +4681234567"));

        List<String> texts = Device.texts(contact);
        assertTrue(texts.contains("hej@kaffebaren.example"));
        assertTrue(texts.contains("Storgatan 1"));
        assertTrue(texts.contains("11122 Stockholm"));
        assertTrue(texts.contains("Open weekdays 06:30-19:00, weekends 09:00-17:00."));
        assertTrue(contact.findViewById(R.id.mapSection).isShown());
    }
}
