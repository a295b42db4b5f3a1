// Stand-in for the AdMob mediation adapter (not a rebuild of it): the app only uses its class as
// the key for its network extras.
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the library's adapter class, which has members.
 */
public class AdMobAdapter {
}
