/*
 * Robolectric tests of WebViewActivity: it shows HTML under the given title, loads a URL, and
 * handles failed loads, a benefits link and a missing image. Robolectric's WebView loads nothing,
 * so each test drives the activity's own WebViewClient by hand. The tests fetch it from the
 * WebView's shadow and call onPageStarted, onReceivedError and onPageFinished in the order a real
 * engine would. Reload and load calls are counted by the shadow rather than performed, so the
 * assertions read those counts and the error layout's visibility.
 */
package com.dallaren.joyn.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallaren.joyn.R;
import com.dallaren.joyn.start.Device;
import com.dallaren.joyn.ui.WebViewActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /** The WebView engine's report of a failed load of the page, or of a resource it uses. */
    private static void loadFails(WebView web, Uri page) {
        // Defaults to a main-frame failure, the case that makes the page itself count as failed.
        loadFails(web, page, true);
    }

    /**
     * Builds a GET request for the given URL and a host-lookup error, then hands both to the
     * installed client. Only the URL and the mainFrame flag change between calls.
     */
    private static void loadFails(WebView web, Uri page, boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return page; }
            // The only flag the callers vary: the missing-image test passes false, all other calls
            // pass true.
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            // The error code and its matching description mimic a host that cannot be resolved.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Goes through the client the activity installed on this WebView, so the activity's own
        // error handling runs. Call it only after setup(), which installs the client.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
    }

    /** J21: HTML with its title; a URL loaded; a load that fails past its retries shows the error view, whose retry loads the page again. */
    @Test
    public void htmlOrUrlAndTheErrorViewsRetry() {
        Device device = new Device();
        // setup() takes the activity through create, start and resume, so the WebView has been
        // loaded before the asserts read it.
        Activity html = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.create(device.app, "<h1>Kaffebaren member terms</h1>", "Member terms")).setup().get();
        // The shadow records the data argument, so this checks that the HTML reaches the WebView
        // verbatim.
        assertEquals("<h1>Kaffebaren member terms</h1>", shadowOf((WebView) html.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        assertEquals("Member terms", ((AppCompatActivity) html).getSupportActionBar().getTitle());

        Uri menu = Uri.parse(Device.server.baseUrl() + "/pages/101/3");
        Activity page = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.Companion.createWithUrl(device.app, menu, "Menu")).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertEquals(menu.toString(), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, menu.toString(), null);
        // Five main-frame failures within one page load.
        for (int attempt = 0; attempt < 5; attempt++) loadFails(web, menu);
        // Worked count: failures 1 to 4 each lead to one reload, and the fifth gives up, so the
        // shadow shows 4 reloads.
        assertEquals(4, shadowOf(web).getReloadInvocations());
        // The error view is checked only after onPageFinished, the point the assertion below
        // relies on.
        client.onPageFinished(web, menu.toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutError).getVisibility());

        // The retry button reloads once more, taking the count from 4 to 5.
        page.findViewById(R.id.btnRetry).performClick();
        assertEquals(5, shadowOf(web).getReloadInvocations());
        // A start and finish with no error between them hides the error view again.
        client.onPageStarted(web, menu.toString(), null);
        client.onPageFinished(web, menu.toString());
        assertEquals(View.GONE, page.findViewById(R.id.layoutError).getVisibility());
    }

    /** An image the page lacks neither reloads the page nor shows the error view. */
    @Test
    public void missingImageLeavesThePageShown() {
        Device device = new Device();
        Uri menu = Uri.parse(Device.server.baseUrl() + "/pages/101/3");
        Activity page = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.Companion.createWithUrl(device.app, menu, "Menu")).setup().get();
        WebView web = page.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, menu.toString(), null);
        // The same five failures, but for a sub-resource (mainFrame false).
        for (int attempt = 0; attempt < 5; attempt++) loadFails(web, Uri.parse(Device.server.baseUrl() + "/pages/101/logo.png"), false);
        client.onPageFinished(web, menu.toString());
        // Zero reloads: none of the resource failures counted against the page.
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, page.findViewById(R.id.layoutError).getVisibility());
    }

    /** A benefits link whose partner id is no UUID and has no card closes its progress dialog and opens nothing. */
    @Test
    public void benefitsLinkWithoutACardOrUuidOpensNothing() {
        Device device = new Device();
        Uri menu = Uri.parse(Device.server.baseUrl() + "/pages/101/3");
        Activity page = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.Companion.createWithUrl(device.app, menu, "Menu")).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The benefits URL is fed to onPageStarted, where the client reacts to the link. Its
        // last-but-one path segment is not a UUID, and this member has no card.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.joyn.app/membership/kaffebaren/benefits", null);
        // The latest dialog is the progress dialog the link opened; it must be dismissed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Nothing was started for the link.
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }
}
