package com.melvelor.nightmodebest;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.melvelor.nightmodebest.first_page.FirstPageFrg;

/**
 * The launcher: shows the first page and loads an interstitial, which its OK button shows before
 * the camera screen opens.
 */
public class SplashActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores FirstPageFrg itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FirstPageFrg())
                    .commit();
        }
        // Loads asynchronously; a tap on OK before it finishes finds no ad and goes straight to
        // the camera screen.
        InterstitialAd.load(this, getString(R.string.ad_unit_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // Only success is handled; after a failed load the field stays null.
                        interstitialAd = ad;
                    }
                });
    }

    /**
     * Shows the loaded ad and opens the camera screen once it is closed; without an ad the camera
     * screen opens at once.
     */
    public void showAd() {
        if (interstitialAd == null) {
            openMain();
            return;
        }
        // Set before show so the flag is already true while the ad is on screen.
        NVApplication.getInstance().isAdShowed = true;
        // Set before show, so closing the ad is what opens the camera screen.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                openMain();
            }
        });
        interstitialAd.show(this);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finished so that Back from the camera screen does not return to the splash.
        finish();
    }
}
