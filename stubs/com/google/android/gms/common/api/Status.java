// Stand-in for the Google Play services class Status: the status code of a finished call.
package com.google.android.gms.common.api;

public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (mStatusCode == 0 ? "SUCCESS" : String.valueOf(mStatusCode)) + "}";
    }
}
