package paint;

import android.graphics.Paint;

import org.osmdroid.views.overlay.PaintList;

public class PaintHolder implements PaintList {
    public final Paint paint;

    public PaintHolder(final Paint paint) {
        this.paint = paint;
    }

    /**
     * Always returns null, whatever the arguments; only getPaint() hands out the held paint, and
     * osmdroid asks for the per-segment paint only when getPaint() gives null.
     */
    @Override
    public Paint getPaint(final int index, final float x0, final float y0, final float x1, final float y1)
    {
        return null;
    }

    @Override
    public Paint getPaint() {
        return paint;
    }
}
