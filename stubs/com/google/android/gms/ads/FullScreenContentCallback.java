/*
 * Stand-in for the mobile ads service's full-screen callback: the ad service is not served here.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }
}
