/*
 * Interstitial helper that does nothing: it reports ad type NONE, is never ready, loaded or
 * showable, its show call always returns false and release has no effect.
 */
package com.brivetra.saadlimbi;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected int getAdType() {
        return AdNetworkType.NONE;
    }

    @Override
    protected boolean canShow(final Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean show(final Activity activity) {
        // Returning false means no ad was displayed for the given activity.
        return false;
    }

    @Override
    protected void release() { }

    @Override
    protected boolean isReady() {
        return false;
    }
}
