package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's VideoController (the ad service is not rebuilt here):
 * the stand-in's ads hold no video, so the controller has nothing to play.
 */
public final class VideoController {
    VideoController() {
    }
}
