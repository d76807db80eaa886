/*
 * Answers each store call from the page at once through the activity's callback, with no store
 * connection. Ownership comes from the activity's prePurchasedProductList and the price is
 * reported as a guess. The lifecycle hooks and maybeRestoreTransactions do nothing.
 */
package com.lanrador.choicescript;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.util.Arrays;

/**
 * The billing backend for a build in which every known product is pre-purchased: it answers the
 * page from prePurchasedProducts, through the callbacks that Billing uses, with no store.
 */
class FakeBilling implements IBilling {
    private final ChoiceScriptActivity activity;

    FakeBilling(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    @JavascriptInterface
    public void forceRestoreTransactions() {
        // There is nothing to fetch, so the page is told straight away that the restore finished.
        activity.callback("restoreCallback");
    }

    @Override
    public void maybeRestoreTransactions() {
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        // With no store to restore from, restoring counts as already done.
        return true;
    }

    @Override
    public boolean alreadyPurchased(String sku) {
        // A linear search of the array, so an unknown sku gives false.
        return Arrays.asList(activity.prePurchasedProductList).contains(sku);
    }

    @Override
    public long getLastPurchaseChange() {
        return 0;
    }

    @Override
    @JavascriptInterface
    public void checkPurchase(String actualProductList) {
        // For "adfree fullgame" this builds {"billingSupported":true,"adfree":X,"fullgame":Y},
        // with each value taken from alreadyPurchased. An empty list splits to one empty name and
        // adds "":false.
        StringBuilder builder = new StringBuilder("{\"billingSupported\":true");
        for (String part : actualProductList.split(" ")) {
            builder.append(",\"").append(part).append("\":").append(alreadyPurchased(part));
        }
        activity.callback("checkPurchaseCallback", builder.append("}").toString());
    }

    @Override
    @JavascriptInterface
    public String purchase(String sku) {
        // Nothing is bought here. Ownership stays whatever prePurchasedProductList says, and the
        // page is only told that the purchase flow ended.
        activity.callback("purchaseCallback");
        return null;
    }

    @Override
    @JavascriptInterface
    public void getPrice(String sku) {
        // The quotes make the argument reach the page as a JavaScript string literal.
        activity.callback("priceCallback", "'guess'");
    }

    @Override
    @JavascriptInterface
    public void updateAdfree(boolean adfree) {
    }

    @Override
    @JavascriptInterface
    public void requestReceipts() {
        // The receipts carry the app's package name and an empty iaps map, because there are no
        // store tokens to submit.
        activity.callback("submitReceipts", "{\"appId\":\"" + activity.getPackageName() + "\",\"iaps\":{}}");
    }

    @Override
    public void consumePurchaseForTesting(String sku) {
    }

    @Override
    public void maybeCheckBillingSupported() {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
        // Returning false tells the activity that the result was not for billing.
        return false;
    }
}
