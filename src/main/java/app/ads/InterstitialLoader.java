/*
 * Loads one interstitial ad through the Google Mobile Ads SDK and shows it on request. Callers set
 * the ad unit id, a load callback and a full-screen callback, then call loadAd. The inner
 * AdLoadCallback stores the ad it receives, attaches the full-screen callback, sets the loaded
 * flag and passes the result on to the caller's load callback. Until an ad has arrived, show does
 * nothing.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialLoader {

    /**
     * loadAd reads this when it is called, so setAdUnitId has to run before loadAd.
     */
    private String adUnitId = "";
    private InterstitialAdLoadCallback loadCallback = null;
    private FullScreenContentCallback fullScreenCallback = null;
    private InterstitialAd interstitialAd = null;
    private boolean loaded  = false;

    public boolean isLoaded() {  return loaded; }

    /**
     * The load runs asynchronously, and its outcome arrives on a new AdLoadCallback rather than as
     * a return value.
     */
    public void loadAd(Context context, AdRequest adRequest){
        InterstitialAd.load(context, adUnitId, adRequest, new AdLoadCallback());
    }

    public void setAdUnitId(String adUnitId){
        this.adUnitId = adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenCallback){
        this.fullScreenCallback = fullScreenCallback;
    }

    public void setLoadCallback(InterstitialAdLoadCallback callback){
        this.loadCallback = callback;
    }

    public void show(Activity activity){
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }

    private class AdLoadCallback extends InterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            super.onAdLoaded(ad);
            attachAd(ad);
            loaded = true;
            loadCallback.onAdLoaded(ad);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // A failed load clears the flag, so a later failure after a success makes isLoaded
            // report false again.
            loaded = false;
            loadCallback.onAdFailedToLoad(loadAdError);
        }
    };

    /**
     * The full-screen callback used is whichever one is set when the ad arrives; setting another
     * one afterwards does not reach an ad that is already attached.
     */
    private void attachAd(InterstitialAd ad){
        interstitialAd = ad;
        interstitialAd.setFullScreenContentCallback(fullScreenCallback);
    }
}
