// Stand-in for the AppLovin MAX SDK's MaxInterstitialAd (the ad service is not rebuilt here): no ad
// is ever loaded, so isReady() is always false and showAd() shows nothing.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
