package com.lanrador.choicescript;

/**
 * Shows and hides the banner ad below the game.
 */
public interface BannerManager {
    boolean isBannerEnabled();

    void showBanner();

    void hideBanner();

    void destroy();

    void pause();

    void resume();
}
