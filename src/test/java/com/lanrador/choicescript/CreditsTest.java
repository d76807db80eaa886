/*
 * Tests the credits activity end to end. It loads its page from a fixed site address, which its
 * WebView client serves from the bundled assets. It sends any other link to an outside viewer, and
 * goes up to the game that the manifest names as its parent.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrador.versus2.CreditsActivity;
import com.lanrador.versus2.R;
import com.lanrador.versus2.Versus2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
    @Test
    public void creditsLoadFromTheAssetsSendLinksOutAndGoUpToTheGame() {
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        WebView view = credits.findViewById(R.id.appView);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("https://www.storyhouse.example/assets/mygame/credits.html?embedded=1", url);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Reads the whole intercepted response: the \A delimiter makes next() return the entire
        // stream, which must mention credits.
        assertTrue(new Scanner(client.shouldInterceptRequest(view, url).getData()).useDelimiter("\\A").next()
                .contains("credits"));

        // Returning true keeps the WebView from loading the link itself; instead an ACTION_VIEW
        // intent for the same link is started.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/artist"));
        Intent out = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/artist", out.getDataString());

        // Up is handled through the parent that the manifest names
        assertEquals(Versus2.class.getName(), credits.getSupportParentActivityIntent().getComponent().getClassName());
        assertTrue(shadowOf(credits).clickMenuItem(android.R.id.home));
    }
}
