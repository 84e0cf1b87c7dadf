package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter: only its class is used, as the
 * key of a request's extras bundle.
 */
public class AdMobAdapter {
}
