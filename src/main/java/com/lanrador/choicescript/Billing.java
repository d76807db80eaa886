/*
 * Bridges the game's web view to Google Play Billing. The constructor builds a BillingClient only
 * when some known products are not pre-purchased and the Play store billing service resolves. Each
 * start connects and runs forceRestoreTransactions, which queries product details (cached in
 * productDetailsMap) and owned purchases. Owned purchases are stored as "purchase_<sku>" booleans
 * in the "purchases" preferences, and alreadyPurchased and checkPurchase read them back to JS
 * through activity.callback. A checkPurchase that arrives before the first purchase query finishes
 * is parked on the activity and replayed later, and onQueryPurchasesResponse also clears stored
 * ownership that Play no longer reports.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lanrador.versus2.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the client's state, update and query listener interfaces so that the same instance
 * can be passed to setListener, startConnection and queryPurchasesAsync. Every billing result
 * therefore comes back through the override methods below.
 */
class Billing implements IBilling, BillingClientStateListener, PurchasesUpdatedListener, PurchasesResponseListener {
    private final ChoiceScriptActivity activity;
    private final BillingClient billingClient;
    /**
     * Holds one "purchase_<sku>" boolean per product ever recorded, plus the "lastPurchaseChange"
     * timestamp in milliseconds.
     */
    private final SharedPreferences purchases;
    /**
     * Holds the flags "alreadyRestored", "alreadyCheckedBillingSupported", "billingSupported" and
     * "adfreeOverride".
     */
    private final SharedPreferences settings;
    private final String LOG_TAG;
    /**
     * Known products minus pre-purchased ones; only these are queried from Play in
     * forceRestoreTransactions.
     */
    private final ArrayList<String> realProducts = new ArrayList<>();
    /**
     * Stays null until a details query succeeds. forceRestoreTransactions replaces it wholesale,
     * while purchase and getPrice add single entries to it.
     */
    private Map<String, ProductDetails> productDetailsMap = null;
    /**
     * Maps each handled sku to its purchase token. It is kept in memory only, so it is empty again
     * after a restart until purchases are re-queried, and requestReceipts sends it.
     */
    private final JSONObject receipts = new JSONObject();

    // Whether at least one queryPurchasesAsync has been satisfied and we can check item ownership.
    private boolean isInitialized = false;
    /**
     * Stays false when realProducts is empty because the constructor returns before setting it, so
     * checkPurchase then reports "billingSupported":false.
     */
    private boolean billingSupported;
    /**
     * True while setup or reconnection is failing; it lets checkPurchase answer at once from
     * stored flags instead of parking its request.
     */
    private boolean isConnectionFailing = false;

    public Billing(ChoiceScriptActivity activity, String base64PublicKey) {
        this.activity = activity;
        LOG_TAG = activity.LOG_TAG + ".Billing";

        purchases = activity.getSharedPreferences("purchases", Activity.MODE_PRIVATE);
        settings = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);


        // For example, known products {a, b, c} with pre-purchased {b} leave realProducts as [a,
        // c].
        HashSet<String> ignoreProductSet = new HashSet<>(Arrays.asList(activity.prePurchasedProducts()));
        for (String skuName : activity.knownProducts()) {
            if (!ignoreProductSet.contains(skuName)) {
                realProducts.add(skuName);
            }
        }

        // With a null client, every method that checks billingClient turns into a no-op or an
        // immediate answer.
        if (realProducts.isEmpty()) {
            // No products, no need for billing
            billingClient = null;
            return;
        }

        // Check whether this device supports Google Play billing
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = activity.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices == null || intentServices.isEmpty()) {
            // No Google Play store
            billingSupported = Flavor.currentFlavor().isFreebie();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("alreadyCheckedBillingSupported", true);
            editor.putBoolean("billingSupported", billingSupported);
            // commit writes synchronously, so the flags are on disk before the constructor
            // returns.
            editor.commit();
            billingClient = null;
            return;
        } else {
            billingSupported = true;
        }

        // Using 'this' because Billing implements the PurchasesUpdatedListener interface.
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.v(LOG_TAG, "onBillingServiceDisconnected");
        // Try to restart the connection by calling the startConnection() method.
        isConnectionFailing = true;
        billingClient.startConnection(this);
    }

    private boolean isOk(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Turns a result into a log string of code name plus debug message. For example, OK with an
     * empty message gives "OK ", and a code outside the listed cases appears as its integer.
     */
    private String responseText(BillingResult billingResult) {
        String code;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                code = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                code = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                code = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                code = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                code = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                code = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                code = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                code = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                code = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                code = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                code = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                code = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                code = "NETWORK_ERROR";
                break;
            default:
                code = "" + billingResult.getResponseCode();
                break;
        }
        return code + " " + billingResult.getDebugMessage();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.v(LOG_TAG, "onBillingSetupFinished " + responseText(billingResult));
        // Billing client setup finished.
        if (isOk(billingResult)) {
            isConnectionFailing = false;
            forceRestoreTransactions();
        } else {
            // Setup failed; retry after 1 second.
            isConnectionFailing = true;
            // Handler() with no arguments posts onto the looper of the thread running this
            // callback.
            new Handler().postDelayed(() -> {
                billingClient.startConnection(this);
            }, 1000);
        }
    }

    @Override
    public void onStart() {
        Log.v(LOG_TAG, "onStart");
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                billingClient.startConnection(this);
            } else {
                // Billing client is already ready when returning from a secondary activity
                forceRestoreTransactions();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onStop() {
        Log.v(LOG_TAG, "onStop");
    }

    /**
     * For example, "adfree" gives "purchase_adfree". onQueryPurchasesResponse depends on this
     * "purchase_" prefix when revoking.
     */
    private String purchaseKey(String sku) {
        return "purchase_" + sku;
    }

    @Override
    @JavascriptInterface
    public void forceRestoreTransactions() {
        // Called from JS
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                activity.callback("restoreCallback", "'error'");
                return;
            }

            // Query for purchases done outside the app, and also for SKU details
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // Builds one INAPP product entry for each element of realProducts.
            for (String skuName: realProducts) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuName)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        Log.v(LOG_TAG, "onProductDetailsResponse " +  responseText(billingResult));
                        if (isOk(billingResult) && productDetailsList != null) {
                            // Building a new map drops entries that purchase or getPrice added for
                            // skus outside realProducts.
                            productDetailsMap = new HashMap<>();
                            for (ProductDetails productDetails : productDetailsList) {
                                productDetailsMap.put(productDetails.getProductId(), productDetails);
                            }

                            // Replays only if purchases have already been queried; otherwise
                            // onQueryPurchasesResponse does it. Clearing the list afterwards keeps
                            // the replay from running twice.
                            if (isInitialized && activity.actualProductList != null) {
                                Log.v(LOG_TAG, "checkPurchase: running now that we're initialized");
                                checkPurchase(activity.actualProductList);
                                activity.actualProductList = null;
                            }
                        }
                    }
            });

            QueryPurchasesParams queryPurchasesParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            // The result goes to onQueryPurchasesResponse on this instance.
            billingClient.queryPurchasesAsync(queryPurchasesParams, this);
        }
    }

    @Override
    public boolean alreadyRestoredTransactions() {
        // Becomes true after the first successful purchase query.
        return settings.getBoolean("alreadyRestored", false);
    }

    @Override
    public void maybeRestoreTransactions() {
        forceRestoreTransactions();
    }

    public boolean alreadyCheckedBillingSupported() {
        return settings.getBoolean("alreadyCheckedBillingSupported", false);
    }

    @Override
    public boolean alreadyPurchased(String sku) {
        for (String skuName: activity.prePurchasedProductList) {
            if (skuName != null && skuName.equals(sku)) {
                return true;
            }
        }
        if (Flavor.currentFlavor().isFreebie()) {
            return true;
        }
        if ("adfree".equals(sku) && settings.getBoolean("adfreeOverride", false)) {
            return true;
        }
        String key = purchaseKey(sku);
        // contains plus a false default means that a missing key and a revoked key both give
        // false.
        if (purchases.contains(key) && purchases.getBoolean(key, false)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getLastPurchaseChange() {
        return purchases.getLong("lastPurchaseChange", 0);
    }

    @Override
    @JavascriptInterface
    public void checkPurchase(String actualProductList) {
        Log.v(LOG_TAG, "checkPurchase: " + actualProductList);
        if (billingSupported && billingClient != null && !isInitialized && !isConnectionFailing) {
            Log.v(LOG_TAG, "checkPurchase: billing supported but not initialized, try again later");
            // Remember the list; it is checked again once purchases have been queried
            activity.actualProductList = actualProductList;
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{\"billingSupported\":");
        builder.append(billingSupported);
        // Splits on single spaces and inserts each part into the JSON without escaping.
        for (String part: actualProductList.split(" ")) {
            builder.append(",\"");
            boolean purchased = alreadyPurchased(part);
            builder.append(part);
            builder.append("\":");
            builder.append(purchased);
        }
        builder.append("}");
        activity.callback("checkPurchaseCallback", builder.toString());
    }

    @Override
    @JavascriptInterface
    public String purchase(String sku) {
        if (billingClient == null) {
            return null; // No need for result
        }
        try {
            // If the sku was already purchased, just reload the page.
            if (purchases.contains(purchaseKey(sku)) && purchases.getBoolean(purchaseKey(sku), false)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.appView.reload();
                    }
                });
                return null; // No need for result
            }
            // Uses cached details when present; otherwise it fetches details for this one sku and
            // launches the flow from the callback.
            ProductDetails productDetails = (productDetailsMap == null ? null : productDetailsMap.get(sku));
            if (productDetails == null) {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                Log.v(LOG_TAG, "purchase onProductDetailsResponse " + responseText(billingResult));
                                if (isOk(billingResult) && productDetailsList != null) {
                                    // The map can still be null here if no full details query has
                                    // succeeded.
                                    if (productDetailsMap == null) {
                                        productDetailsMap = new HashMap<>();
                                    }
                                    for (ProductDetails productDetails : productDetailsList) {
                                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                                    }
                                    ProductDetails productDetails = productDetailsMap.get(sku);
                                    // A sku that Play does not return is only logged, and JS is
                                    // not called back.
                                    if (productDetails == null) {
                                        Log.e(LOG_TAG, "Missing product " + sku);
                                    } else {
                                        BillingFlowParams.ProductDetailsParams productDetailsParams =
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(productDetails)
                                                        .build();
                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(List.of(productDetailsParams))
                                                .build();
                                        billingClient.launchBillingFlow(activity, billingFlowParams);
                                    }
                                } else {
                                    // A failed lookup calls purchaseCallback with no arguments.
                                    activity.callback("purchaseCallback");
                                }
                            }
                        });
            } else {
                BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build();
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(List.of(productDetailsParams)).build();
                // The result of the flow is delivered to onPurchasesUpdated.
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
            return null; // No need for result
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error purchasing product " + sku, e);
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // The stack trace text becomes the string returned to the JS caller.
            return sw.toString();
        }
    }

    @Override
    @JavascriptInterface
    public void getPrice(String sku) {
        Log.v(LOG_TAG, "getPrice: " + sku);
        ProductDetails productDetails = productDetailsMap == null ? null : productDetailsMap.get(sku);
        if (productDetails != null) {
            // INAPP products carry their price in the one-time purchase offer details.
            String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            activity.callback("priceCallback", "'" + formattedPrice + "'");
        } else {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            // Same single-sku lookup as in purchase; the result is also cached in
            // productDetailsMap for later calls.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            Log.v(LOG_TAG, "purchase onProductDetailsResponse " + responseText(billingResult));
                            if (isOk(billingResult) && productDetailsList != null) {
                                if (productDetailsMap == null) {
                                    productDetailsMap = new HashMap<>();
                                }
                                for (ProductDetails productDetails : productDetailsList) {
                                    productDetailsMap.put(productDetails.getProductId(), productDetails);
                                }
                                ProductDetails productDetails = productDetailsMap.get(sku);
                                if (productDetails == null) {
                                    Log.e(LOG_TAG, "Missing product " + sku);
                                    activity.callback("priceCallback", "'guess'");
                                } else {
                                    String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    activity.callback("priceCallback", "'" + formattedPrice + "'");
                                    return;
                                }
                            } else {
                                activity.callback("priceCallback", "'guess'");
                                return;
                            }
                        }
                    });
            }
    }

    /**
     * Acts only on PURCHASED purchases and returns true when it has recorded them as owned. A
     * "skiponce" purchase is consumed instead and returns false. For other purchases it
     * acknowledges them if needed, then writes the ownership flags, receipt tokens and the change
     * time in one commit.
     */
    private boolean handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            List<String> skus = purchase.getProducts();
            // Only a purchase whose single product is "skiponce" is treated as consumable.
            if (skus.size() == 1 && "skiponce".equals(skus.get(0))) {
                // Consumable: consume it right away so it can be bought again
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.v(LOG_TAG, "onConsumeResponse " + responseText(billingResult));
                    }
                });
                // The callback fires right away, without waiting for the consume response, which
                // is only logged.
                activity.callback("purchaseCallback");
                // Returning false keeps this sku out of purchasedSkuIds in
                // onQueryPurchasesResponse, so any stored flag for it is revoked there.
                return false;
            }

            if (!purchase.isAcknowledged()) {
                Log.v(LOG_TAG, "acknowledging purchase " + purchase.getProducts());
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The acknowledge result is only logged; the ownership flag below is written
                // whatever it turns out to be.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                Log.v(LOG_TAG, "onAcknowledgePurchaseResponse " + responseText(billingResult));
                            }
                        });
            }

            SharedPreferences.Editor editor = purchases.edit();
            for (String sku: purchase.getProducts()) {
                try {
                    // A later purchase of the same sku overwrites its stored token.
                    receipts.put(sku, purchase.getPurchaseToken());
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                editor.putBoolean(purchaseKey(sku), true);
                // The activity field and the stored "lastPurchaseChange" get the same timestamp,
                // so getLastPurchaseChange matches the in-memory value.
                activity.lastPurchaseChange = System.currentTimeMillis();
                editor.putLong("lastPurchaseChange", activity.lastPurchaseChange);
            }
            editor.commit();
            return true;
        }
        return false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Happens after purchase of an item
        Log.v(LOG_TAG, "onPurchasesUpdated " + responseText(billingResult));
        if (isOk(billingResult) && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(purchase);
                    activity.manageAdPurchase();
                    activity.appView.reload();
                }
            }
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
        // Happens after billingClient.queryPurchasesAsync
        Log.v(LOG_TAG, "onQueryPurchasesResponse " + responseText(billingResult));
        if (!isOk(billingResult)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.callback("restoreCallback", "'error'");
                }
            });
        } else {
            // Setting this releases checkPurchase from parking its requests.
            isInitialized = true;
            SharedPreferences.Editor s = settings.edit();
            s.putBoolean("alreadyRestored", true);
            s.commit();

            // Handle received purchases and note which SKUs were purchased
            HashSet<String> purchasedSkuIds = new HashSet<>();
            boolean actuallyAddedPurchase = false;
            boolean actuallyRevokedPurchase = false;
            SharedPreferences.Editor editor = purchases.edit();
            for (Purchase purchase: purchaseList) {
                boolean actuallyHandledPurchase = handlePurchase(purchase);
                if (actuallyHandledPurchase) {
                    for (String sku : purchase.getProducts()) {
                        purchasedSkuIds.add(purchaseKey(sku));
                    }
                    actuallyAddedPurchase = true;
                }
            }
            // Revoke stored purchases that are no longer reported
            for (String keyName: purchases.getAll().keySet()) {
                if (keyName.startsWith("purchase_") && purchases.getBoolean(keyName, false)
                        && !purchasedSkuIds.contains(keyName)){
                    Log.v(LOG_TAG, "Revoking: " + keyName);
                    editor.putBoolean(keyName, false);
                    actuallyRevokedPurchase = true;
                }
            }
            // Commits only the revocations; handlePurchase has already committed the additions
            // through its own editors.
            editor.commit();

            SharedPreferences.Editor s2 = settings.edit();
            s2.putBoolean("alreadyRestored", true);
            s2.commit();
            // Copied into final locals so that the Runnable below can capture them.
            boolean actuallyRevokedPurchase2 = actuallyRevokedPurchase;
            boolean actuallyAddedPurchase2 = actuallyAddedPurchase;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.manageAdPurchase();
                    // A revocation reloads a secondary activity, while the main activity calls JS
                    // restartGame after 2 seconds. Additions alone just reload the page. maybeNag
                    // always runs 2 seconds later, and restoreCallback fires only when nothing
                    // changed, because otherwise the page reloads or restarts anyway.
                    if (actuallyRevokedPurchase2) {
                        if (activity.isSecondaryActivity()) {
                            activity.appView.reload();
                        } else {
                            activity.appView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.callback("restartGame");
                                }
                            }, 2000);
                        }
                    } else if (actuallyAddedPurchase2) {
                        activity.appView.reload();
                    }
                    activity.appView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.maybeNag();
                        }
                    }, 2000);
                    if (!actuallyRevokedPurchase2 && !actuallyAddedPurchase2) {
                        activity.callback("restoreCallback");
                    }
                }
            });
            // Replays a parked checkPurchase now that ownership flags are current; this runs on
            // the callback thread, not inside the UI Runnable.
            if (activity.actualProductList != null) {
                Log.v(LOG_TAG, "checkPurchase: running now that we're initialized");
                checkPurchase(activity.actualProductList);
                activity.actualProductList = null;
            }

            // Consume consumables for testing if necessary
            String[] consumeOnStartupForTesting = activity.getResources().getStringArray(R.array.consumeOnStartupForTesting);
            if (consumeOnStartupForTesting != null) for (String skuId : consumeOnStartupForTesting) {
                for (Purchase purchase : purchaseList) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    List<String> productIds = purchase.getProducts();
                    if (productIds != null && productIds.contains(skuId)) {
                        Log.v(LOG_TAG, "Consuming " + skuId + " for testing");
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                Log.v(LOG_TAG, "consumeOnStartupForTesting onConsumeResponse " + responseText(billingResult));
                                QueryPurchasesParams queryPurchasesParams =
                                        QueryPurchasesParams.newBuilder()
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build();
                                billingClient.queryPurchasesAsync(queryPurchasesParams, Billing.this);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    @JavascriptInterface
    public void updateAdfree(boolean adfree) {
        settings.edit().putBoolean("adfreeOverride", adfree).commit();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.manageAdPurchase();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void requestReceipts() {
        // Receipts are collected in handlePurchase whenever a purchase is handled
        JSONObject object = new JSONObject();
        try {
            String appId = activity.getPackageName();
            String[] bits = appId.split("\\.");
            String company = bits[1];
            String companyCode;
            if ("lanrador".equals(company)) {
                companyCode = "cog";
            } else if ("hostedgames".equals(company)) {
                companyCode = "hg";
            } else if ("heartschoice".equals(company)) {
                companyCode = "hc";
            } else {
                companyCode = null;
            }
            object.put("appId", appId);
            object.put("company", companyCode);
            object.put("iaps", receipts);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        activity.callback("submitReceipts", object.toString());
    }

    @Override
    public void consumePurchaseForTesting(String sku) {
        Log.v(LOG_TAG, "consumePurchaseForTesting " + sku);
        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                Log.v(LOG_TAG, "consumePurchaseForTesting onQueryPurchasesResponse " + responseText(billingResult));
                if (isOk(billingResult)) {
                    Purchase purchase = null;
                    for (Purchase p: purchases) {
                        if (p.getProducts().contains(sku)) {
                            purchase = p;
                            break;
                        }
                    }
                    if (purchase == null) {
                        Log.v(LOG_TAG, "consumePurchaseForTesting couldn't find product " + sku);
                    } else {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                Log.v(LOG_TAG, "consumePurchaseForTesting onConsumeResponse " + responseText(billingResult));
                                billingClient.queryPurchasesAsync(queryPurchasesParams, Billing.this);
                            }
                        });
                    }
                }
            }
        };
        billingClient.queryPurchasesAsync(queryPurchasesParams, listener);
    }

    @Override
    public void maybeCheckBillingSupported() {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int responseCode, final Intent intent) {
        // No activity result required for billing client
        return false;
    }
}
