/*
 * Runnable that loads one ad request into the client of a BaseAdView when run. It does nothing for
 * a null request, and it logs an IllegalStateException from the load under the given tag instead
 * of letting it propagate.
 */
package com.fenvozo.android.libraries.utils.ads.admob;

import com.google.android.gms.ads.AdRequest;
import android.util.Log;

public final class AdRequestTask implements Runnable {

    BaseAdView adView;
    AdRequest request;
    String tag;


    public AdRequestTask(BaseAdView adView, AdRequest request, String tag) {
        this.adView = adView;
        this.request = request;
        this.tag = tag;
    }


    @Override
    public void run() {
        try {
            if (this.request != null) {
                adView.adViewClient.loadAd(request);
            }


        } catch (IllegalStateException e) {
            Log.e(this.tag, "The ad could not be loaded", e);
        }
    }


}
