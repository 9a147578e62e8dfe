// Stand-in for Google Mobile Ads AbstractAdRequestBuilder.
package com.google.android.gms.ads;

public abstract class AbstractAdRequestBuilder {
}
