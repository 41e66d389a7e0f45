/*
 * Stand-in for the ad service's listener, which no registry here serves. Its callbacks do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
