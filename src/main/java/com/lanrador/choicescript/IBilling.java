package com.lanrador.choicescript;

import android.content.Intent;

/**
 * A billing backend. ChoiceScriptActivity drives its lifecycle and hands it to the page as
 * "androidBilling", whose calls come back through callbacks into the page.
 */
public interface IBilling {
    void onStart();

    void onStop();

    void onDestroy();

    void forceRestoreTransactions();

    void maybeRestoreTransactions();

    boolean alreadyRestoredTransactions();

    boolean alreadyPurchased(String sku);

    long getLastPurchaseChange();

    void checkPurchase(String actualProductList);

    String purchase(String sku);

    void getPrice(String sku);

    void updateAdfree(boolean adfree);

    void requestReceipts();

    void consumePurchaseForTesting(String sku);

    void maybeCheckBillingSupported();

    boolean handleActivityResult(int requestCode, int responseCode, Intent intent);
}
