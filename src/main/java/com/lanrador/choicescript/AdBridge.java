package com.lanrador.choicescript;

/**
 * Full-screen ads, exposed to the page as "adBridge".
 */
public interface AdBridge {
    void displayFullScreenAdvertisement();

    void destroy();
}
