package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad listener (stubs/: the ad service is not rebuilt).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
