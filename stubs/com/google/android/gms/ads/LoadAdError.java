/*
 * Stand-in for the mobile ads service's load error: the ad service is not served here, and the
 * stand-in's loads never fail.
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
