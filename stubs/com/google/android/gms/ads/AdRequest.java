// Stand-in for Google Mobile Ads' AdRequest: an empty request; there is no ad network here.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The error code InterstitialAd reports for every load: no ad to fill the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
