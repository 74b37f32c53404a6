// Stand-in for the Google Mobile Ads class AdView: an empty view that loads and shows nothing.
// It keeps the (Context, AttributeSet) constructor so that layouts can inflate it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
