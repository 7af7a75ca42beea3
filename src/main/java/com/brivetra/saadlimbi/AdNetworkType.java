package com.brivetra.saadlimbi;

/**
 * The ad networks an interstitial helper can stand for. No ad network is linked into this app.
 */
final class AdNetworkType {

    static final int NONE = 0;

    private AdNetworkType() {
    }
}
