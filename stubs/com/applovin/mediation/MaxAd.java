// Stand-in for the AppLovin MAX SDK's MaxAd (the ad service is not rebuilt here).
package com.applovin.mediation;

public interface MaxAd {
}
