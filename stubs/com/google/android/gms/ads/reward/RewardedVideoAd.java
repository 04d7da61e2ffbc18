package com.google.android.gms.ads.reward;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Stand-in for the ad service's rewarded video (stubs/: the ad service is not rebuilt). loadAd
 * reports a blank video as loaded at once; show only logs.
 */
public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.i(AdView.TAG, "rewarded video loadAd " + adUnitId);
        if (listener != null) {
            listener.onRewardedVideoAdLoaded();
        }
    }

    public void show() {
        Log.i(AdView.TAG, "rewarded video show");
    }
}
