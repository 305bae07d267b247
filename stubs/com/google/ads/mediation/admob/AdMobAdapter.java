/*
 * Stand-in for the AdMob mediation adapter, which is not rebuilt here: plain, it only names the
 * adapter that the ad request's extras are for.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
