/*
 * Tests the game page's WebView client and its full-screen ad bridge. It checks which links are
 * swallowed, rewritten or handed to other apps, and when the ad bridge calls the page's
 * advertisementCallback.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
    @Test
    public void linksAreDroppedInterceptedOrHandedToOtherApps() {
        ChoiceScriptActivity activity = App.start().get();
        WebViewClient client = shadowOf(activity.appView).getWebViewClient();
        // The game's own address with a forced scene, and about:blank, are both swallowed: the
        // client reports them handled, yet nothing is started.
        for (String dropped : new String[] {activity.getUrl() + "?forcedScene=stats", "about:blank"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.appView, dropped));
            assertNull(App.nextStarted(activity));
        }

        // Each pair is a link and the data the started intent must carry. The first link is
        // rewritten and the second passed on unchanged, and both open in a new task.
        String[][] links = {{"https://www.storyapp.example/store", "market://details?id=com.lanrador.versus2"},
                {"https://elsewhere.example/page", "https://elsewhere.example/page"}};
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(activity.appView, link[0]));
            Intent intent = App.nextStarted(activity);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // This scheme becomes a store-specific action whose extra carries the rest of the link
        // after the scheme.
        assertTrue(client.shouldOverrideUrlLoading(activity.appView, "choiceofgamesnook://2940000000001"));
        Intent store = App.nextStarted(activity);
        assertEquals("com.bn.sdk.shop.details", store.getAction());
        assertEquals("2940000000001", store.getStringExtra("product_details_ean"));
    }

    @Test
    public void theInterstitialSendsAdvertisementCallbackWhenNoAdIsReadyOrTheAdClosesOrFails() {
        ChoiceScriptActivity activity = App.start().get();
        AppLovinAdBridge adBridge = (AppLovinAdBridge) App.bridge(activity, "adBridge");
        // With no ad loaded, the request is answered at once, so the page is not left waiting.
        adBridge.displayFullScreenAdvertisement();
        assertEquals(App.call("advertisementCallback", ""), App.page(activity));
        // an ad that loads afterwards is kept for the next request, and the page is not called again
        activity.appView.loadUrl("about:blank");
        adBridge.onAdLoaded(null);
        assertEquals("about:blank", App.page(activity));

        // Closing an ad, or failing to show one, each end with advertisementCallback so the game
        // can continue.
        adBridge.onAdHidden(null);
        assertEquals(App.call("advertisementCallback", ""), App.page(activity));
        activity.appView.loadUrl("about:blank");
        adBridge.onAdDisplayFailed(null, null);
        assertEquals(App.call("advertisementCallback", ""), App.page(activity));
    }
}
