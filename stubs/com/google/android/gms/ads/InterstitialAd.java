package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK (not served here): loadAd loads a blank ad at once; show() shows and
 * closes it at once through the listener's c(), and it stays unloaded until the next loadAd.
 */
public class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.c();
    }
}
