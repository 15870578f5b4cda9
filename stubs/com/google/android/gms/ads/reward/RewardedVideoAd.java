// Stand-in for Google Mobile Ads' RewardedVideoAd, which is not served here.
package com.google.android.gms.ads.reward;

/**
 * Empty, unlike Google's, which declares loadAd, show and isLoaded.
 */
public interface RewardedVideoAd {
}
