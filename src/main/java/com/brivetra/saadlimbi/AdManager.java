package com.brivetra.saadlimbi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad networks: no ad network is linked into this app, so the content ad area is
 * hidden and the interstitial helper never has an ad to show.
 */
final class AdManager {

    static final InterstitialHelperBase interstitialHelper = new AppBrainInterstitialHelper();

    private AdManager() {
    }

    /**
     * Finds no content ad to put in the given area, and hides it.
     */
    static void loadContentAd(final Activity activity, final LinearLayout contentAdLayout) {
        contentAdLayout.setVisibility(View.GONE);
    }

    /**
     * Asks the interstitial helper, when a dashboard activity is created, whether an ad is ready.
     *
     * @return true if the helper has an interstitial ad loaded and ready
     */
    static boolean onActivityCreated() {
        return interstitialHelper.isReady() && interstitialHelper.isLoaded();
    }
}
