package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's ad request (stubs/: the ad service is not rebuilt, and nothing here
 * reaches a network).
 */
public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
