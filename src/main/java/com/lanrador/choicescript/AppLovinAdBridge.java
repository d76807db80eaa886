/*
 * Shows AppLovin MAX interstitial ads for the game page and reports back to it. The constructor
 * starts loading one ad. The page calls displayFullScreenAdvertisement through the JavaScript
 * interface, which either shows a ready ad on the UI thread or answers at once through
 * choiceScriptActivity.callback("advertisementCallback"). After a shown ad is hidden or fails to
 * display, the listener methods load the next ad and send the same callback, and failed loads are
 * retried after a growing delay.
 */
package com.lanrador.choicescript;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.lanrador.versus2.R;

import java.util.concurrent.TimeUnit;

public class AppLovinAdBridge implements AdBridge, MaxAdListener {
    protected final String LOG_TAG = "AppLovinAdBridge";

    private final ChoiceScriptActivity choiceScriptActivity;
    private final MaxInterstitialAd interstitialAd;
    private int retryAttempt;

    /**
     * Volatile because it is written from the JavaScript interface thread and read in the ad
     * listener; when true, the next loaded ad is shown at once.
     */
    private volatile boolean runOnLoad = false;

    public AppLovinAdBridge(ChoiceScriptActivity choiceScriptActivity) {
        this.choiceScriptActivity = choiceScriptActivity;
        String unitId = choiceScriptActivity.getString(R.string.applovin_interstitial);
        interstitialAd = new MaxInterstitialAd(unitId, choiceScriptActivity);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.v(LOG_TAG, "onAdLoaded interstitial");
        // Interstitial ad is ready to be shown. interstitialAd.isReady() will now return 'true'
        // Reset retry attempt
        retryAttempt = 0;
        if(runOnLoad) {
            runOnLoad = false;
            displayFullScreenAdvertisement();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.v(LOG_TAG, "onAdDisplayed interstitial");
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.v(LOG_TAG, "onAdHidden interstitial");
        // Interstitial ad is hidden. Pre-load the next ad.
        interstitialAd.loadAd();
        choiceScriptActivity.callback("advertisementCallback");
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.v(LOG_TAG, "onAdClicked interstitial");

    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.v(LOG_TAG, "onAdLoadFailed interstitial");


        // Interstitial ad failed to load
        // retry with exponentially higher delays up to a maximum delay of 64 seconds

        retryAttempt++;
        // The delay is 2 to the power of the attempt count, with the exponent capped at 6: attempt
        // 1 waits 2 s, attempt 3 waits 8 s, and attempt 6 and every later one waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.v(LOG_TAG, "onAdDisplayFailed interstitial");
        // Interstitial ad failed to display. Load the next ad.
        interstitialAd.loadAd();
        choiceScriptActivity.callback("advertisementCallback");
    }

    @JavascriptInterface
    @Override
    public void displayFullScreenAdvertisement() {
        // Nothing is shown to players who bought the ad-free option; showAd is posted to the UI
        // thread because JavaScript interface calls arrive on a WebView background thread.
        if(!choiceScriptActivity.purchasedAdFree() && interstitialAd.isReady()) {
            choiceScriptActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(LOG_TAG, "will display an interstitial ad");
                    interstitialAd.showAd();
                }
            });
        } else {
            Log.v(LOG_TAG, "not ready");
            // the page goes on at once, so an ad that loads later is not shown
            runOnLoad = false;
            choiceScriptActivity.callback("advertisementCallback");
        }
    }

    @Override
    public void destroy() {
    }
}
