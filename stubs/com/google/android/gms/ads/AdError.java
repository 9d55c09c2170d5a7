// Stand-in for the AdMob SDK's AdError (the ad service is not rebuilt here).
package com.google.android.gms.ads;

public class AdError {
}
