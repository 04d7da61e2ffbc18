package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ad service's reward (stubs/: the ad service is not rebuilt).
 */
public interface RewardItem {
}
