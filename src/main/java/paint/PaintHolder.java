package paint;

import android.graphics.Paint;

import m6.i_2;

public class PaintHolder implements i_2 {
    public final Paint paint;

    public PaintHolder(final Paint paint) {
        this.paint = paint;
    }

    /**
     * Always returns null, whatever the arguments; only b() hands out the held paint.
     */
    @Override
    public Paint a(final int index, final float value, final float deviationX, final float deviationY, final float zoom)
    {
        return null;
    }

    @Override
    public Paint b() {
        return paint;
    }
}
