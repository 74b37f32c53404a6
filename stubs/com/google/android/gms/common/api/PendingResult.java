// Stand-in for the Google Play services class PendingResult. The stand-in services finish their
// work before they return, so the result is known at once; it is handed to the callback through
// the caller's looper (the main looper when the caller has none), as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> callback.onResult(mResult));
    }
}
