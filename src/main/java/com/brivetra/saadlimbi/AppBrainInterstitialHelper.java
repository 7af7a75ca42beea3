/*
 * Interstitial helper whose readiness, load and show checks all return false, whose show call
 * never displays anything and whose ad type is NONE; the fixed name it reports is its only
 * distinguishing value.
 */
package com.brivetra.saadlimbi;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    public String getName() {
        // Fixed identifier string; it is the one value here that differs from the no-op helper,
        // which does not override this method.
        return "appbrain";
    }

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
        return false;
    }

    @Override
    protected void release() {
    }
}
