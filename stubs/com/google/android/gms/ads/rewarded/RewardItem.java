// Stand-in for the Google Mobile Ads reward item (not a rebuild of it): a plain type the app only
// passes along.
package com.google.android.gms.ads.rewarded;

/**
 * Has no amount or type, unlike the SDK's RewardItem.
 */
public class RewardItem {
}
