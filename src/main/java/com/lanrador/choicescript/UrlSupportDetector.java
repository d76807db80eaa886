package com.lanrador.choicescript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * Exposed to the page as "urlSupport": tells whether some app on the device can open a URL.
 */
public class UrlSupportDetector {
    private final Activity activity;

    public UrlSupportDetector(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean isSupported(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
