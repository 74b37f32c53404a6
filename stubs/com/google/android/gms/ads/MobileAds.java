// Stand-in for the Google Mobile Ads class MobileAds: there is no ads service to start, so
// initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
