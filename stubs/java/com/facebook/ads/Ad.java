// Stand-in for the ad network's SDK (com.facebook.ads), which fetches its ads from the network's
// servers that no machine here reaches. Only the members that PhotoWindowActivity uses.
package com.facebook.ads;

/**
 * Empty, unlike the SDK's Ad, which declares loadAd and destroy.
 */
public interface Ad {
}
