// Stand-in for the ad network's SDK (com.facebook.ads). The real one fetches its ad from the
// network's servers, which no machine here reaches: here no ad ever loads, every load reports an
// error to the listener, isAdLoaded() stays false, show() shows nothing and destroy()
// has nothing to release.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    /**
     * Ignores both arguments, which the SDK's constructor keeps for loading.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onError(this, new AdError());
        }
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
    }
}
