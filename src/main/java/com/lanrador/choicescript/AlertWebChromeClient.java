/*
 * Turns the page's alert() into a native dialog titled with the activity's title, and holds the
 * script until that dialog closes.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's alert() as a dialog, and confirms it once the dialog is dismissed.
 */
public class AlertWebChromeClient extends WebChromeClient {
    private final Context context;
    private final Activity activity;

    public AlertWebChromeClient(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The result is confirmed on dismiss rather than on OK, so the page is also released when
        // the dialog is closed by back or by a tap outside it.
        new AlertDialog.Builder(context)
                .setTitle(activity.getTitle())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> result.confirm())
                .show();
        // Returning true tells the WebView the alert is handled here, so it shows no dialog of its
        // own.
        return true;
    }
}
