package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the ad service's banner (stubs/: the ad service is not rebuilt). A plain view whose
 * place shows in the layout; loadAd only logs the request.
 */
public class AdView extends View {
    public static final String TAG = "Ads";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "banner loadAd");
    }
}
