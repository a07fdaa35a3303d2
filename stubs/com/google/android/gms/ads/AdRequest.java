// Stand-in for the Google Mobile Ads request: carries nothing, the ad stand-in needs no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
