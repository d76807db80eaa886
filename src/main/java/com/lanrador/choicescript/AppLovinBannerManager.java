/*
 * Adds an AppLovin MAX banner view to the activity's mainLayout on showBanner and removes it on
 * hideBanner, with isBannerEnabled tracking which of the two ran last. The banner listener only
 * logs load and display failures.
 */
package com.lanrador.choicescript;

import android.util.Log;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.lanrador.versus2.R;

public class AppLovinBannerManager implements BannerManager {
    final ChoiceScriptActivity activity;
    boolean isBannerEnabled;
    private MaxAdView banner;
    protected final String LOG_TAG = this.getClass().getSimpleName();


    AppLovinBannerManager(ChoiceScriptActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isBannerEnabled() {
        return isBannerEnabled;
    }

    @Override
    public void showBanner() {
        ViewGroup mainView = activity.findViewById(R.id.mainLayout);
        // Full width, with the height taken from the banner_height dimension converted to whole
        // pixels for this screen density.
        int height = activity.getResources().getDimensionPixelSize(R.dimen.banner_height);

        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

        // A fresh view is created on each show, since hideBanner destroys and drops the old one.
        banner = new MaxAdView(activity.getString(R.string.applovin_banner), activity);
        banner.setLayoutParams(layoutParams);
        banner.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error)
            {
                Log.e(LOG_TAG, "onAdLoadFailed: " + error);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error)
            {
                Log.e(LOG_TAG, "onAdDisplayFailed: " + error);
            }

            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }
        });

        mainView.addView(banner);
        banner.loadAd();
        isBannerEnabled = true;
    }

    @Override
    public void hideBanner() {
        // Requires an earlier showBanner, because banner is null otherwise; the view is destroyed,
        // then detached from its parent, and the reference is cleared so that destroy skips it.
        banner.destroy();
        ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;
        isBannerEnabled = false;
    }

    @Override
    public void destroy() {
        // The null check covers a banner that was never shown or was already hidden.
        if(banner != null) {
            banner.destroy();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
    }
}
