/*
 * Draws a sky plot of satellites. A compass drawable fills the padded square, and each Entry is
 * placed by azimuth and elevation, with elevation 90 at the centre and 0 at the rim. onSizeChanged
 * derives the centre, radar radius, marker sizes and per-constellation flag bitmaps, which
 * Entry.draw reads back from this view, so entries can only be drawn once the view has been sized.
 * setData swaps the list that onDraw walks.
 */
package net.valvaria.gpsone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.GnssStatus;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

/**
 * A custom SV radar chart.
 */
public class GpsOneSvRadarChart extends View {

    /**
     * Upper bound of the elevation range in degrees. It maps to the chart centre, and the guard in
     * Entry.draw rejects anything above it.
     */
    private static final float MAX_ELEVATION = 90;

    /**
     * Drawn by onDraw in list order, so later entries paint over earlier ones. It stays empty
     * until setData replaces it.
     */
    private ArrayList<Entry> mData;
    private int mRadarCircleRadius;
    /**
     * Pixel centre as {x, y}, taken in onSizeChanged from the full view size rather than the
     * padded area.
     */
    private int[] mChartCentre;

    private float mSvCircleDiameter;
    private float mSvCircleRadius;
    private float mSvInnerCircleDiameter;
    private float mSvInnerCircleRadius;

    private VectorDrawableCompat mCompassDrawable;
    /**
     * Flag images indexed by GnssStatus constellation type. A slot holds null when the rounded
     * inner radius is 0 or less, and Entry.draw then skips the image.
     */
    private Bitmap[] mSvBitmap;
    private Paint mSvPaintStroke;
    private Paint mSvPaintText;
    private float mSvTextMargin;

    private Context mContext;

    /**
     * One satellite as drawn on the chart. The signal values are kept for callers through the
     * getters, and every field is fixed at construction.
     */
    public static class Entry {

        private final float mAzimuth;
        private final int mConstellationType;
        private final float mElevation;
        private final float mCno;
        private final Paint mPaintFill;
        private final int mSvId;
        private final boolean mUsedInFix;

        /**
         * colorFill becomes a fill paint built once here, so draw reuses it on every frame.
         */
        public Entry(int constellationType, int svId, float azimuth, float elevation, int colorFill,
                     boolean usedInFix, float cno) {

            mConstellationType = constellationType;
            mSvId = svId;
            mAzimuth = azimuth;
            mElevation = elevation;

            mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintFill.setColor(colorFill);

            mUsedInFix = usedInFix;

            mCno = cno;
        }

        private void draw(GpsOneSvRadarChart parent, Canvas canvas) {

            // An azimuth or elevation out of range, or NaN, skips the entry silently, since every
            // comparison with NaN is false.
            if ((0 <= mAzimuth) && (mAzimuth <= 360) && (0 <= mElevation) && (mElevation <= MAX_ELEVATION)) {

                double azimuthInRad = Math.toRadians(mAzimuth);

                // Example: radar radius 450 and elevation 30 give (90 - 30) * 450 / 90 = 300 px
                // from the centre.
                float radius = (MAX_ELEVATION - mElevation) * parent.mRadarCircleRadius / MAX_ELEVATION;
                // Azimuth runs clockwise from up. At 90 degrees sin is 1 and cos is 0, so the
                // point lies 300 px right of the centre at the same height.
                float posX = parent.mChartCentre[0] + radius * (float) Math.sin(azimuthInRad);
                float posY = parent.mChartCentre[1] - radius * (float) Math.cos(azimuthInRad);

                canvas.save();
                canvas.translate(posX, posY);
                // Counter-rotates by the view's own rotation so the marker and label stay upright
                // when the whole chart view is rotated.
                canvas.rotate(-parent.getRotation());

                // Marker
                RectF rect = new RectF(0,
                        0,
                        parent.mSvCircleDiameter,
                        parent.mSvCircleDiameter);
                rect.offsetTo(-parent.mSvCircleRadius, -parent.mSvCircleRadius);
                canvas.drawOval(rect, mPaintFill);

                // Image
                if (parent.mSvBitmap[mConstellationType] != null) {
                    // Reuses the rect for the smaller inner circle that holds the flag bitmap,
                    // outlined afterwards with the 1 px black stroke.
                    rect.top = 0;
                    rect.left = 0;
                    rect.bottom = parent.mSvInnerCircleDiameter;
                    rect.right = parent.mSvInnerCircleDiameter;

                    rect.offsetTo(-parent.mSvInnerCircleRadius, -parent.mSvInnerCircleRadius);
                    canvas.drawBitmap(parent.mSvBitmap[mConstellationType], null, rect, null);
                    canvas.drawOval(rect, parent.mSvPaintStroke);
                }

                // Text
                canvas.translate(parent.mSvCircleRadius + parent.mSvTextMargin, parent.mSvTextMargin);
                // The id's baseline sits at the new origin, right of the marker and one text
                // margin lower.
                canvas.drawText(Integer.toString(mSvId), 0, 0, parent.mSvPaintText);

                // Undoes the save above so the next entry starts from an untranslated, unrotated
                // canvas.
                canvas.restore();
            }
        }

        public float getCno() {
            return mCno;
        }

        public int getConstellationType() {
            return mConstellationType;
        }

        public int getSvId() {
            return mSvId;
        }

        public boolean getUsedInFix() {
            return mUsedInFix;
        }
    }

    public GpsOneSvRadarChart(Context context) {
        super(context);
        create(context);
    }

    public GpsOneSvRadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public GpsOneSvRadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create(context);
    }

    public GpsOneSvRadarChart(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        create(context);
    }

    /**
     * Shared by all four constructors. Paints and the compass drawable are ready after this, but
     * sizes and bitmaps wait for onSizeChanged.
     */
    private void create(Context context) {

        mContext = context;

        // Only index 0, the tertiary text colour, is read from the theme, with gray as fallback.
        // The text size comes from a dimension resource instead.
        TypedArray attr = context.obtainStyledAttributes(R.style.AppTheme,
                new int[]{android.R.attr.textColorTertiary, android.R.attr.textSize});
        int colorText = attr.getColor(0, Color.GRAY);
        float textSize = context.getResources().getDimension(R.dimen.text_size_xs);
        attr.recycle();

        mCompassDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_compass, null);

        mSvTextMargin = textSize / 2;

        mSvPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSvPaintStroke.setStyle(Paint.Style.STROKE);
        mSvPaintStroke.setColor(Color.BLACK);
        mSvPaintStroke.setStrokeWidth(1);

        mSvPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSvPaintText.setStyle(Paint.Style.FILL);
        mSvPaintText.setColor(colorText);
        mSvPaintText.setTextSize(textSize);

        mData = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        mCompassDrawable.draw(canvas);  // draw compass image

        for (Entry entry : mData) {
            entry.draw(this, canvas);
        }
    }

    /**
     * Each size change recomputes all geometry and recreates the flag bitmaps at the new scale.
     */
    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Make this a square
        int chartWidth = 2 * ((width - paddingH) / 2);
        // Both sides round down to even numbers: 1081 px wide with no padding gives 1080.
        int chartHeight = 2 * ((height - paddingV) / 2);

        mChartCentre = new int[]{width / 2, height / 2};

        // Drawable for Compass
        int shortSide = Math.min(chartWidth, chartHeight);
        Rect compassRect = new Rect(0, 0, shortSide, shortSide);
        // Centres the square along the longer side. A 1080 by 1400 area gives a 1080 square
        // shifted down by 160.
        compassRect.offsetTo(getPaddingLeft() + (chartWidth > chartHeight ? (chartWidth - chartHeight) / 2 : 0),
                getPaddingTop() + (chartHeight > chartWidth ? (chartHeight - chartWidth) / 2 : 0));
        mCompassDrawable.setBounds(compassRect);

        // Drawable for SVs
        mRadarCircleRadius = 9 * shortSide / 10 / 2;

        // A 1000 px short side gives radar radius 9 * 1000 / 10 / 2 = 450, marker radius 450 / 13
        // ≈ 34.6 and flag radius 450 / 17 ≈ 26.5.
        mSvCircleRadius = (float) mRadarCircleRadius / 13;
        mSvCircleDiameter = 2 * mSvCircleRadius;

        mSvInnerCircleRadius = (float) mRadarCircleRadius / 17;
        mSvInnerCircleDiameter = 2 * mSvInnerCircleRadius;

        // Eight slots match the GnssStatus constellation constants 0 to 7. Each flag is a circular
        // bitmap of the rounded inner radius, 26 in the example above.
        mSvBitmap = new Bitmap[8];
        mSvBitmap[GnssStatus.CONSTELLATION_UNKNOWN] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_unknown,
                Math.round(mSvInnerCircleRadius));
        mSvBitmap[GnssStatus.CONSTELLATION_GPS] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_usa,
                Math.round(mSvInnerCircleRadius));
        mSvBitmap[GnssStatus.CONSTELLATION_SBAS] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_world,
                Math.round(mSvInnerCircleRadius));
        mSvBitmap[GnssStatus.CONSTELLATION_GLONASS] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_russia,
                Math.round(mSvInnerCircleRadius));
        mSvBitmap[GnssStatus.CONSTELLATION_QZSS] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_japan,
                Math.round(mSvInnerCircleRadius));
        mSvBitmap[GnssStatus.CONSTELLATION_BEIDOU] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_prc,
                Math.round(mSvInnerCircleRadius));
        mSvBitmap[GnssStatus.CONSTELLATION_GALILEO] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_europe,
                Math.round(mSvInnerCircleRadius));
        mSvBitmap[GnssStatus.CONSTELLATION_IRNSS] = GpsOneUtils.getCircularBitmapFromVectorDrawable(mContext, R.drawable.ic_flag_india,
                Math.round(mSvInnerCircleRadius));
    }

    /**
     * Stores the caller's list itself, without copying it or requesting a redraw, so the entries
     * appear on the next onDraw.
     */
    public void setData(ArrayList<Entry> data) {
        mData = data;
    }
}
