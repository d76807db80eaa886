/*
 * Robolectric tests of billing as the page sees it. Each test starts the game activity, sometimes
 * registering Play's billing service first so the real client is built. It then drives the billing
 * bridge or its purchase listeners directly. It checks the calls sent to the page, the stored
 * purchase flags, the banner, the Upgrade menu item and the upgrade nag dialog.
 */
package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lanrador.versus2.UpgradeActivity;
import com.lanrador.versus2.Versus2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * A successful response code, shared by every simulated store reply below.
     */
    private static final BillingResult OK =
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

    @Test
    public void checkPurchaseReportsBillingUnsupportedAndEveryProductUnpaidWithoutAStore() {
        // Play billing is not registered here, so billing is unsupported, every product is
        // reported unpaid and no Upgrade item appears.
        ChoiceScriptActivity activity = App.start().get();
        activity.billing.checkPurchase("adfree fullgame");
        assertEquals(App.call("checkPurchaseCallback", "{\"billingSupported\":false,\"adfree\":false,\"fullgame\":false}"),
                App.page(activity));
        assertNull(App.item(activity, "Upgrade"));
    }

    @Test
    public void playsDisconnectedAnswersEndInARestoreErrorAndAGuessedPrice() {
        App.registerPlayBilling();
        ChoiceScriptActivity activity = App.start().get();
        activity.billing.getPrice("fullgame");
        // The price answer is delivered through the main looper, so the looper is run before the
        // page is read.
        App.idle();
        assertEquals(App.call("priceCallback", "'guess'"), App.page(activity));
        // The client never connects in the test, so a restore ends with the 'error' argument
        // instead of success.
        activity.billing.forceRestoreTransactions();
        assertEquals(App.call("restoreCallback", "'error'"), App.page(activity));
    }

    @Test
    public void aPaidPurchaseIsStoredHidesTheBannerShowsInReceiptsAndIsRevokedWhenNoLongerReported() throws Exception {
        ChoiceScriptActivity activity = App.start().get();
        Billing billing = (Billing) App.bridge(activity, "androidBilling");
        // A purchase with purchaseState 0 and acknowledged true counts as paid: it is stored as
        // purchase_adfree and the banner is disabled.
        billing.onPurchasesUpdated(OK, List.of(new Purchase("{\"productId\":\"adfree\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-adfree\",\"acknowledged\":true}", "signature")));
        assertTrue(activity.getSharedPreferences("purchases", 0).getBoolean("purchase_adfree", false));
        assertFalse(activity.bannerManager.isBannerEnabled());
        billing.requestReceipts();
        // Receipts map each owned product to its purchase token.
        assertEquals(App.call("submitReceipts",
                "{\"appId\":\"com.lanrador.versus2\",\"company\":\"cog\",\"iaps\":{\"adfree\":\"token-adfree\"}}"),
                App.page(activity));

        // A later query that no longer lists adfree revokes it. The flag clears and the banner
        // comes back, and after two seconds of looper time the page is told to restart.
        billing.onQueryPurchasesResponse(OK, List.of());
        App.idle();
        assertFalse(activity.purchasedAdFree());
        assertTrue(activity.bannerManager.isBannerEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(App.call("restartGame", ""), App.page(activity));
    }

    @Test
    public void updateAdfreeHidesTheBannerAndSignOutClearsTheLoginAndAdFree() {
        ChoiceScriptActivity activity = App.start().get();
        FakeLocalStorage storage = (FakeLocalStorage) App.bridge(activity, "androidStorage");
        // Storing the page's login item sets the login setting, which is what Sign Out needs.
        storage.setItem("PSstorePSlogin", "player@storyapp.example");
        activity.billing.updateAdfree(true);
        assertFalse(activity.bannerManager.isBannerEnabled());

        // Sign Out removes both the login item and the login setting and drops ad-free, so the
        // banner returns and the menu flips back to Sign In.
        App.select(activity, "Sign Out");
        SharedPreferences settings = activity.getSharedPreferences("settings", 0);
        assertFalse(settings.contains("PSstorePSlogin"));
        assertFalse(settings.contains("login"));
        assertFalse(activity.purchasedAdFree());
        assertTrue(activity.bannerManager.isBannerEnabled());
        assertNotNull(App.item(activity, "Sign In"));
        assertNull(App.item(activity, "Sign Out"));
    }

    @Test
    public void upgradeOpensTheUpgradeScreenAndAPurchaseThereReloadsTheGameOnce() throws Exception {
        App.registerPlayBilling();
        ActivityController<? extends ChoiceScriptActivity> controller = App.start();
        ChoiceScriptActivity activity = controller.get();
        // Upgrade starts UpgradeActivity and names the launching game, Versus2, in the
        // choiceScriptParent extra.
        App.select(activity, "Upgrade");
        Intent upgrade = App.nextStarted(activity);
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("Versus2", upgrade.getStringExtra("choiceScriptParent"));
        // The main activity is paused, as it would be behind the upgrade screen.
        controller.pause();
        ChoiceScriptActivity screen = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        // The upgrade screen's query string forces the upgrade scene.
        assertEquals("?forcedScene=upgrade", ((ChoiceScriptActivity.QueryString) App.bridge(screen, "androidQueryString")).get());

        // a purchase on the upgrade screen reloads the game once it is back, and not on every resume
        ((Billing) screen.billing).onPurchasesUpdated(OK, List.of(new Purchase("{\"productId\":\"fullgame\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token-fullgame\",\"acknowledged\":true}", "signature")));
        // Two resumes after the purchase still give exactly one reload, so the pending reload is
        // used up by the first.
        controller.resume().pause().resume();
        assertEquals(1, shadowOf(activity.appView).getReloadInvocations());
    }

    /** A build whose known products are skiponce and one product to upgrade to. */
    public static class SkipOnceAndFullGame extends Versus2 {
        @Override
        public String[] knownProducts() {
            // Two products, so once skiponce is owned only fullgame is left for Upgrade to buy.
            return new String[] {"skiponce", "fullgame"};
        }
    }

    @Test
    public void upgradeBuysTheOnlyProductBesideSkiponce() {
        App.registerPlayBilling();
        ChoiceScriptActivity activity = Robolectric.buildActivity(SkipOnceAndFullGame.class).setup().get();
        // skiponce is marked bought before Upgrade is chosen.
        activity.getSharedPreferences("purchases", 0).edit().putBoolean("purchase_skiponce", true).commit();
        App.select(activity, "Upgrade");
        // With a single product left, Upgrade buys it directly: no upgrade screen opens, the game
        // does not reload and the page gets purchaseCallback.
        assertNull(App.nextStarted(activity));
        assertEquals(0, shadowOf(activity.appView).getReloadInvocations());
        assertEquals(App.call("purchaseCallback", ""), App.page(activity));
    }

    @Test
    public void theNagShowsOnceRestoredAndUnpaidAndNotAgainWithinFiveMinutes() {
        App.registerPlayBilling();
        ActivityController<? extends ChoiceScriptActivity> controller = App.start();
        ChoiceScriptActivity activity = controller.get();
        // There is no nag at start, because purchases have not been restored yet.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        ((Billing) activity.billing).onQueryPurchasesResponse(OK, List.of());
        // An empty purchase query marks purchases restored with nothing paid, so the next resume
        // shows the upgrade nag.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Upgrade to the unlimited version and remove ads?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A second resume right after does not show the nag again, because it is held back for
        // five minutes.
        controller.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
