/*
 * Gives the page the isAmazon flag fixed at construction, through a JavaScript interface.
 */
package com.lanrador.choicescript;

import android.webkit.JavascriptInterface;

/**
 * Exposed to the page as "flavor".
 */
public class FlavorHelper {
    private final boolean isAmazon;

    public FlavorHelper(boolean isAmazon) {
        this.isAmazon = isAmazon;
    }

    @JavascriptInterface
    public boolean isAmazon() {
        return isAmazon;
    }
}
