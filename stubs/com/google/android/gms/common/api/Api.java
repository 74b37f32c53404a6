// Stand-in for the Google Play services class Api: names a service that a GoogleApiClient is
// built for (e.g. LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
