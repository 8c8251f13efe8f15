// Stand-in for Google Mobile Ads (an ad service the host cannot reach); written from the app's callers:
// only the members they call. It is plain: no ad is ever loaded or shown.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
