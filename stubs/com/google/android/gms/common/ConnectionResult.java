// Stand-in for the Google Play services class ConnectionResult: the outcome of connecting a
// client. The stand-in client never fails, so only the success code is needed.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
