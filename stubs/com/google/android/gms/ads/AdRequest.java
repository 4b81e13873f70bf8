package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdRequest, which is not served here. It carries nothing: the
 * stand-in AdView loads no ads.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
