package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service's interstitial (stubs/: the ad service is not rebuilt). loadAd fills
 * the request at once with a blank ad; show only logs.
 */
public class InterstitialAd {
    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i(AdView.TAG, "interstitial loadAd " + adUnitId);
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public void show() {
        Log.i(AdView.TAG, "interstitial show " + adUnitId);
    }
}
