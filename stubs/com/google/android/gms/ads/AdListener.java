package com.google.android.gms.ads;

/** Stand-in for the ads SDK (not served here). c() is called when an interstitial closes. */
public abstract class AdListener {
    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }
}
