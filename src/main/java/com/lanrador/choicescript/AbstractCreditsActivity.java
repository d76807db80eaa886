/*
 * Shows the credits page in a WebView, with the site's /assets/ paths answered from the app's own
 * assets by a WebViewAssetLoader instead of the network. onCreate sets up the toolbar, builds the
 * loader, attaches OverridingWebViewClient and loads creditsUrl. The client then routes every
 * request through the loader and decides which link taps stay in the WebView and which go to
 * another app. The WebView is made visible from onPageFinished.
 */
package com.lanrador.choicescript;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebViewAssetLoader;

import com.lanrador.versus2.R;

/*
 * Create the screen to display credits as an embedded website,
 * served from the app's assets under the website's domain.
 */
public class AbstractCreditsActivity extends AppCompatActivity {

    /* webviewclient that serves asset pages locally, stays on the
     * embedded credits pages and launches the system browser for other links
     */
    public class OverridingWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // The loader returns null for a URL outside its domain and path, which lets the
            // WebView fetch that URL normally.
            return assetLoader.shouldInterceptRequest(uri);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Log.v(LOG_TAG, "Who should handle: " + url);
            if(url == null)
                return true;
            // ignore blank pages
            if("about:blank".equals(url))
                return true;
            // ignore links between embedded credits pages
            if(url.startsWith(creditsUrl) && webView.getUrl().startsWith(creditsUrl))
                return true;
            // let the webview load file URIs itself
            if(url.startsWith("file:///"))
                return false;
            // otherwise, delegate it to whatever would otherwise handle the uri
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Opens the link in whichever app handles it, in a new task, and returns true so the
            // WebView stays on the current page.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }

        public void onPageFinished(WebView webView, String url) {
            Log.v(LOG_TAG, "onPageFinished " + url);
            appView.setVisibility(View.VISIBLE);
        }
    }

    WebView appView;
    WebViewAssetLoader assetLoader;

    final String LOG_TAG = this.getClass().getName();

    final String creditsUrl = "https://www.storyhouse.example/assets/mygame/credits.html?embedded=1";

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        appView = findViewById(R.id.appView);

        // Must be built before loadUrl, since the client's shouldInterceptRequest uses it for the
        // very first request; a path such as /assets/mygame/credits.html maps to the asset file
        // mygame/credits.html.
        assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("www.storyhouse.example")
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        appView.setWebViewClient(new OverridingWebViewClient());
        WebSettings webSettings = appView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Each load bypasses the HTTP cache, so pages come fresh from the asset loader or the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        appView.setBackgroundColor(Color.TRANSPARENT);
        appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // debug menus
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // A direct loadUrl does not pass through shouldOverrideUrlLoading, so the first credits
        // page loads even though later links to it are blocked.
        appView.loadUrl(creditsUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
}
