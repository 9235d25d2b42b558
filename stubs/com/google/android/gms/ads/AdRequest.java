/*
 * Stand-in for the mobile ads service's ad request: the ad service is not served here.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
