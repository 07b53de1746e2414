/*
 * Exercises the support screen on a signed-up device: the FAQ and privacy policy in web views, the
 * terms screen, and the tutorial replayed into MainActivity. page reads the HTML last handed to a
 * web view through loadDataWithBaseURL, which is how the assertions see page text. One test logs
 * out on the server so the privacy policy request fails. The last test works below the UI: it
 * fetches the FAQ through the app's OkHttpClient, then reports no network and expects the HTTP
 * cache to answer.
 */
package com.dallaren.joyn.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.dallaren.joyn.JoynApp;
import com.dallaren.joyn.R;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.MainActivity;
import com.dallaren.joyn.ui.support.SupportActivity;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: the support screen's FAQ, terms, privacy policy and the tutorial replayed. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static String page(Activity activity, int webView) {
        // Only content given through loadDataWithBaseURL is seen here; a page loaded by URL would
        // not be.
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void faqTermsPrivacyAndTutorial() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000006", "Kari", "Nordmann");
        Activity support = device.launch(new Intent(device.app, SupportActivity.class));
        // The whole text list is the failure message, so a miss shows what the screen held. Entry
        // 5 is expected to begin with v1.2.983.
        assertTrue(Device.texts(support).toString(), Device.texts(support).get(5).startsWith("v1.2.983"));

        support.findViewById(R.id.faq).performClick();
        device.settle();
        assertTrue(page(support, R.id.webViewFAQ).contains("How do I add a card?"));
        // The FAQ is shown inside the support activity, so Back returns to the support list.
        support.onBackPressed();
        device.settle();

        support.findViewById(R.id.terms).performClick();
        Activity terms = device.settle();
        assertEquals("TaCWebActivity", terms.getClass().getSimpleName());
        // Terms opened from support show without the button panel.
        assertEquals(View.GONE, terms.findViewById(R.id.buttonPanel).getVisibility());
        terms.finish();
        // Lets a second of scheduled work run before the next tap.
        device.after(Duration.ofSeconds(1));

        support.findViewById(R.id.privacy).performClick();
        device.settle();
        assertTrue(page(support, R.id.webViewPrivacyPolicy).contains("Privacy policy"));
        support.onBackPressed();
        device.after(Duration.ofSeconds(1));

        support.findViewById(R.id.tutorial).performClick();
        MainActivity main = (MainActivity) device.settle();
        // The tutorial starts on the first tab.
        assertEquals(0, main.getTabHost().getCurrentTab());
        device.after(Duration.ofSeconds(1));
        assertTrue(Device.texts(main).contains(main.getString(R.string.tutorial_home_tab)));
    }

    /** A privacy policy that cannot be had shows the offline placeholder, with no progress overlay over it. */
    @Test
    public void privacyPolicyFailureShowsTheOfflinePlaceholder() {
        Device device = new Device();
        device.signUpFromLauncher("47", "41000010", "Kari", "Nordmann");
        Activity support = device.launch(new Intent(device.app, SupportActivity.class));
        // Logging out on the server makes the privacy policy request fail.
        JoynApp.getApi().logoutUser().blockingAwait();
        support.findViewById(R.id.privacy).performClick();
        device.settle();
        assertEquals(View.VISIBLE, support.findViewById(R.id.noInternetHolderLayout).getVisibility());
        // On failure the progress overlay must be hidden so it does not cover the placeholder.
        assertEquals(View.GONE, support.findViewById(R.id.progressOverlayPrivacyPolicy).getVisibility());
    }

    /** Offline, the FAQ fetched before is answered from the HTTP cache, without the network. */
    @Test
    public void offlineFaqFromTheCache() throws Exception {
        Device device = new Device();
        device.signUp("47", "41000007", "Kari", "Nordmann");
        OkHttpClient client = JoynApp.getApi().getClient();
        Request faq = new Request.Builder().url(Device.server.baseUrl() + "/api/faq/getValidFaq").build();
        // Fetched once while online so the response lands in the client's cache; the response is
        // closed at once because only the caching matters.
        client.newCall(faq).execute().close();

        // With no active network reported, the same request must be answered without the network.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try (Response offline = client.newCall(faq).execute()) {
            // A null networkResponse means no network exchange took place for this response.
            assertNull(offline.networkResponse());
            assertTrue(offline.body().string().contains("How do I add a card?"));
        }
    }
}
