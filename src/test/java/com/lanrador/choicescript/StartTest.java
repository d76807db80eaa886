/*
 * Starts the game activity once and checks its start-up state. It checks the loaded URL, and that
 * the WebViewClient serves the game's HTML for that URL. It also checks that each named JavaScript
 * bridge is registered and that an ad banner is the main layout's last child. Finally it checks
 * that the splash screen stays up until the page reports it has finished.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.versus2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheGamePageFromTheAssetsWithEveryBridgeAndTheBanner() {
        ChoiceScriptActivity activity = App.start().get();

        String url = "https://www.storyapp.example/assets/mygame/index.html";
        assertEquals(url, App.page(activity));
        WebViewClient client = shadowOf(activity.appView).getWebViewClient();
        // The client's own interception supplies the response, so the HTML is read without any
        // network access. The "\\A" delimiter makes Scanner return the whole stream as one token.
        WebResourceResponse response = client.shouldInterceptRequest(activity.appView, url);
        assertTrue(new Scanner(response.getData()).useDelimiter("\\A").next().contains("<h1>Versus2</h1>"));

        for (String name : new String[] {"androidStorage", "adBridge", "flavor", "androidQueryString",
                "androidSound", "androidBilling", "urlSupport", "notificationBridge", "statsMode", "closer"}) {
            // The bridge name is the assertion message, so a failure shows which bridge is
            // missing.
            assertNotNull(name, App.bridge(activity, name));
        }

        ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
        // The banner must be the last child of the main layout, so it sits after all other
        // content.
        assertTrue(mainLayout.getChildAt(mainLayout.getChildCount() - 1) instanceof MaxAdView);

        View splash = activity.findViewById(R.id.splashScreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Calling onPageFinished directly triggers the swap: the splash becomes GONE and the
        // WebView VISIBLE only after it.
        client.onPageFinished(activity.appView, url);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, activity.appView.getVisibility());
    }
}
