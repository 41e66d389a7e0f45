/*
 * Stand-in for the ad service's interstitial ad, which no registry here serves. It fetches and
 * shows nothing: loadAd makes an ad loaded, and show uses that load up.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        // Loaded at once, unlike the ad service, which loads asynchronously and may fail.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }

    /**
     * Nothing is shown or fetched, so the listener is told of nothing.
     */
    public void setAdListener(AdListener adListener) {
    }
}
