package com.lanrador.choicescript;

import com.lanrador.versus2.BuildConfig;

/**
 * The build flavor, taken from BuildConfig.FLAVOR.
 */
public enum Flavor {
    GPS, AMAZON, SCREENSHOTS;

    public static Flavor currentFlavor() {
        return valueOf(BuildConfig.FLAVOR.toUpperCase());
    }

    /**
     * In a freebie flavor every product counts as bought.
     */
    public boolean isFreebie() {
        return this == SCREENSHOTS;
    }
}
