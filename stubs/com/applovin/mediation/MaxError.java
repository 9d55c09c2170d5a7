// Stand-in for the AppLovin MAX SDK's MaxError (the ad service is not rebuilt here).
package com.applovin.mediation;

public interface MaxError {
}
