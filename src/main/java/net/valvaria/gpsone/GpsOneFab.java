/*
 * Wraps a floating action button and caches its icon, tint and enabled flag, applying them only
 * while the button is marked shown. update can be called freely while hidden; show later reapplies
 * the cached look and listener, and hide disables the button before animating it out.
 */
package net.valvaria.gpsone;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

class GpsOneFab {
    private final FloatingActionButton mFab;
    private final View.OnClickListener mOnClickListener;
    private boolean mShown;
    private int mImageResId;
    private int mColor;
    private boolean mEnabled;

    public GpsOneFab(@NonNull FloatingActionButton fab, @NonNull View.OnClickListener onClickListener,
            int imageResId, int color, boolean shown) {

        mFab = fab;
        mOnClickListener = onClickListener;

        // mShown must be set before update, so the initial look reaches the button only when it
        // starts shown.
        mShown = shown;

        update(imageResId, color, true);

        if (shown) {
            mFab.setOnClickListener(mOnClickListener);
            mFab.setVisibility(View.VISIBLE);
        }
    }

    public boolean isShown() {
        return mShown;
    }

    public void update(int imageResId, int color, boolean enabled) {
        mImageResId = imageResId;
        mColor = color;
        mEnabled = enabled;

        if (mShown) {
            mFab.setImageResource(mImageResId);
            mFab.setBackgroundTintList(ColorStateList.valueOf(mColor));
            mFab.setEnabled(mEnabled);
        }
    }

    /**
     * The public one-argument show and hide animate as the restricted two-argument forms do with
     * fromUser true.
     */
    public void show(FloatingActionButton.OnVisibilityChangedListener listener) {
        if (!mShown) {
            mShown = true;

            mFab.setImageResource(mImageResId);
            mFab.setBackgroundTintList(ColorStateList.valueOf(mColor));

            mFab.show(listener);

            // setOnClickListener also makes the view clickable again, undoing the
            // setClickable(false) from hide.
            mFab.setOnClickListener(mOnClickListener);

            mFab.setEnabled(mEnabled);
        }
    }

    public void hide(FloatingActionButton.OnVisibilityChangedListener listener) {
        if (mShown) {
            // Disabling before the hide animation blocks clicks while the button is still fading
            // out.
            mFab.setEnabled(false);
            mFab.setClickable(false);

            mFab.hide(listener);

            mShown = false;
        }
    }
}
