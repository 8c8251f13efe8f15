// Stand-in for Google Mobile Ads (an ad service the host cannot reach); written from the app's callers:
// only the members they call. It is plain: no ad is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /** Nothing to start: there is no ad service. */
    public static void initialize(Context context) {
    }
}
