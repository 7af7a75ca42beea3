package com.brivetra.saadlimbi;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers, one per ad network.
 */
public abstract class InterstitialHelperBase {

    /**
     * @return the helper's name; "none" for a helper without an ad network
     */
    public String getName() {
        return "none";
    }

    protected abstract int getAdType();

    protected abstract boolean canShow(final Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean show(final Activity activity);

    protected abstract void release();

    protected abstract boolean isReady();
}
