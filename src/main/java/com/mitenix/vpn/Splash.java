/*
 * Shows a splash screen that initializes ads and animates a text view. After six seconds it either
 * shows a loaded interstitial or opens MainActivity, and the ad's c() callback opens MainActivity
 * too.
 */
package com.mitenix.vpn;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class Splash extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private CountDownTimer splashTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are initialized before the layout and before any ad request below.
        MobileAds.initialize(Splash.this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        setContentView(R.layout.activity_splash);
        TextView tv = findViewById(R.id.textView);

        Animation startAnimation = AnimationUtils.loadAnimation(this, R.anim.sequential);
        tv.startAnimation(startAnimation);
        try {
            interstitialAd = createInterstitialAd();
            loadAdRequest();
            // The timer runs 6000 ms with 1000 ms ticks. onTick is empty, so only onFinish
            // matters.
            splashTimer = new SplashTimer(6000, 1000).start();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from opening MainActivity after this screen is gone.
        if (splashTimer != null) {
            splashTimer.cancel();
        }
    }

    private class SplashTimer extends CountDownTimer {

        SplashTimer(long millisInFuture, long countDown) {
            super(millisInFuture, countDown);
        }

        @Override
        public void onTick(long arg0) {

        }

        @Override
        public void onFinish() {
            showAdOrOpenMain();
        }
    }

    private InterstitialAd createInterstitialAd() {
        InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_inter_admob));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void c() {
                openMainActivity();
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void a() {

            }
        });
        return mInterstitialAd;
    }

    private void showAdOrOpenMain() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else
        {
            openMainActivity();
        }
    }

    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    private void openMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        // After finish(), a new interstitial replaces the field and starts loading.
        interstitialAd = createInterstitialAd();
        loadAdRequest();
    }


}
