/*
 * Robolectric tests of what the splash screen does at start-up, each on a fresh Device. The first
 * test signs a user up, calls addAllExisting, builds SplashActivity with a push url extra and
 * waits for it to finish. It then reads the start requests the splash left and checks their order
 * and contents. The second test stores a badge job period in the app's preferences before a
 * launcher start, then reads the scheduled badge job's interval back from JobManager.
 */
package com.dallaren.joyn.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.data.model.NewCard;
import com.dallaren.joyn.job.BadgeUpdateJobKt;
import com.dallaren.joyn.ui.MainActivity;
import com.dallaren.joyn.ui.SplashActivity;
import com.dallaren.joyn.ui.partner.CardActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** J1: a push link to a partner's message opens the inbox tab, that partner's card, then the link itself. */
    @Test
    public void messageLinkOpensInboxCardAndLink() {
        Device device = new Device();
        device.signUp("46", "701234567", "Anna", "Svensson");
        JoynApp.getApi().addAllExisting().blockingGet(); // the stand-in's Kaffebaren knows this number
        // get(0) throws if addAllExisting gave no card.
        NewCard card = JoynApp.getApi().getCards().blockingGet().get(0);
        String url = "joyn://messagesandoffers/" + card.getProviderId() + "/offer/a1e0c7d2-1f3b-4e59-8c2a-7d6e5f4a3b01";

        // The splash is built by hand instead of through device.launch. launch would settle, which
        // starts the follow-up activities and drains the queue that started() reads below.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, device.launcher().putExtra("url", url)).setup().get();
        // The test waits for finish instead of idling once, so background work before the splash
        // finishes can complete.
        Device.until(splash::isFinishing);
        List<IntentForResult> started = device.started();

        // Three requests are expected, in this order: MainActivity on the inbox tab, then the
        // card, then the link.
        assertEquals(3, started.size());
        Intent main = started.get(0).intent, cardIntent = started.get(1).intent, link = started.get(2).intent;
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(MainActivity.Tab.INBOX.getIndex(), main.getIntExtra(MainActivity.ARG_SELECTED_TAB, -1));
        assertEquals(CardActivity.class.getName(), cardIntent.getComponent().getClassName());
        Bundle extras = cardIntent.getExtras();
        boolean names = false;
        // No extra key is assumed. Any extra whose string value equals the card id, ignoring case,
        // counts.
        for (String key : extras.keySet()) names |= card.getId().toString().equalsIgnoreCase(String.valueOf(extras.get(key)));
        assertTrue("the card intent names card " + card.getId(), names);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(url, link.getDataString());
        // Pinning the view intent to the app's package keeps the link inside the app.
        assertEquals(splash.getPackageName(), link.getPackage());
    }

    /** J1: when remote config gives no period, the badge job keeps the one an earlier start saved. */
    @Test
    public void badgeJobKeepsTheSavedPeriod() {
        Device device = new Device();
        // 2 × 60 × 60 × 1000 = 7,200,000 ms.
        long twoHours = 2 * 60 * 60 * 1000L;
        // commit() writes synchronously, so the period is stored before the launch reads it. The
        // file name and key must match the app's.
        device.app.getSharedPreferences("joyn.prefs", 0).edit().putLong("android_badge_update_job_period", twoHours).commit();
        // launch returns only after the app has settled, so scheduling done during start-up has
        // run.
        device.launch(device.launcher());

        // next() throws if no badge job was scheduled, failing the test.
        JobRequest job = JobManager.instance().getAllJobRequestsForTag(BadgeUpdateJobKt.JOB_BADGE_UPDATE_JOB).iterator().next();
        assertEquals(twoHours, job.getIntervalMs());
    }
}
