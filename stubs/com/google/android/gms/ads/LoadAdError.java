// Stand-in for Google Mobile Ads LoadAdError (every load ends in no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
