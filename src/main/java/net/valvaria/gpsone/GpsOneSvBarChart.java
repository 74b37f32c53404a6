/*
 * Draws one row per satellite: a constellation flag icon, the satellite id, a band label, a bar
 * whose length follows C/N0 along with its rounded value, and a flags string in a right-hand
 * column. onSizeChanged sets the grid rectangle and the x of the flags column and clears the
 * cached row height. onDraw divides the height into at least MIN_SV_LINE rows and, when the row
 * height differs from the cache, rederives bar height, padding, column offsets and icon bounds.
 * Entry.draw reads those fields and uses its list index as the row number, and getRequiredHeight
 * lets a caller size the view for a row count.
 */
package net.valvaria.gpsone;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class GpsOneSvBarChart extends View {
    /**
     * Rows are never fewer than this, so a short list keeps thin rows instead of stretching them.
     */
    private static final int MIN_SV_LINE = 8;
    /**
     * C/N0 value that fills the whole bar width.
     */
    private static final int SV_MAX_CNO = 60;

    private int mSvLineHeight;
    private int mSvBarHeight;
    private int mSvLinePadding;
    private float mSvTextMargin;

    /**
     * Pixel positions of the columns: bar width at full C/N0, bar start, flags column and band
     * text.
     */
    private int mSvBarFullScale;
    private int mSvBarXOffset;
    private int mSvFlagsXOffset;
    private int mSvBandXOffset;
    private Context mContext;

    private Paint mSvPaintText;
    private Rect mSvDrawableBounds;
    /**
     * Flag icons indexed by GpsOneGnssStatus constellation constant; Entry.draw uses an entry's
     * type as the index directly, so it must fall within these eight slots.
     */
    private VectorDrawableCompat[] mSvDrawable;

    private Paint mGridPaintBackground;
    private Paint mGridPaintLine;
    private Rect mGridBounds;

    private ArrayList<Entry> mData;

    public GpsOneSvBarChart(Context context) {
        super(context);
        create(context);
    }

    public GpsOneSvBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public GpsOneSvBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create(context);
    }

    public GpsOneSvBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        create(context);
    }

    private void create(Context context) {
        mContext = context;

        TypedArray a = context.obtainStyledAttributes(R.style.AppTheme, new int[] { android.R.attr.textColorTertiary, android.R.attr.textSize });
        int textColor = a.getColor(0, Color.GRAY);
        float gridPaintTextSize = context.getResources().getDimension(R.dimen.text_size_xs);
        a.recycle();

        mGridPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaintBackground.setStyle(Paint.Style.FILL);
        mGridPaintBackground.setColor(ContextCompat.getColor(context, R.color.theme_color_background_floating_dark));

        mGridPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaintLine.setStyle(Paint.Style.STROKE);
        mGridPaintLine.setColor(Color.GRAY);

        mSvLineHeight = 0;
        mSvBarHeight = 0;
        mSvTextMargin = gridPaintTextSize / 2.0f;

        mSvPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSvPaintText.setStyle(Paint.Style.FILL);
        mSvPaintText.setColor(textColor);
        mSvPaintText.setTextSize(gridPaintTextSize);

        mSvDrawable = new VectorDrawableCompat[8];
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_UNKNOWN] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_unknown, null);
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_GPS] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_usa, null);
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_SBAS] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_world, null);
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_GLONASS] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_russia, null);
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_QZSS] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_japan, null);
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_BEIDOU] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_prc, null);
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_GALILEO] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_europe, null);
        mSvDrawable[GpsOneGnssStatus.CONSTELLATION_IRNSS] = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_flag_india, null);

        mData = new ArrayList<>();
    }

    public int getRequiredHeight(int svLines) {
        // At least eight rows are counted, matching onDraw.
        svLines = Math.max(svLines, MIN_SV_LINE);

        // Row height is the text size plus GpsOneUtils.convertDpToPixel(mContext, 2.0f), rounded;
        // top and bottom padding are added around all rows.
        int lineHeight = Math.round(mSvPaintText.getTextSize() + GpsOneUtils.convertDpToPixel(mContext, 2.0f));
        return getPaddingTop() + svLines * lineHeight + getPaddingBottom();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int svEntries = mData.size();
        int svLines = Math.max(svEntries, MIN_SV_LINE);

        // Row geometry is recomputed only when the row height changes; mSvLineHeight starts at 0,
        // and onSizeChanged sets it back to 0, so the first draw after a resize computes it.
        int svLineHeight = mGridBounds.height() / svLines;
        if (svLineHeight != mSvLineHeight) {
            mSvLineHeight = svLineHeight;
            // Example: 50 px rows give 40 px bars and icons with 5 px of padding above and below.
            mSvBarHeight = mSvLineHeight * 8 / 10;
            mSvLinePadding = (mSvLineHeight - mSvBarHeight) / 2;
            // The bar column starts after the icon plus 4.5 text sizes for the id and band text;
            // the band text starts two text sizes before the bar.
            mSvBarXOffset = mGridBounds.left + mSvLinePadding + mSvBarHeight;
            mSvBarXOffset += Math.round(mSvPaintText.getTextSize() * 4.5f);
            // Needs mSvFlagsXOffset from onSizeChanged, which is why that method clears the cached
            // height.
            mSvBarFullScale = mSvFlagsXOffset - mSvBarXOffset;
            mSvBandXOffset = mSvBarXOffset - Math.round(mSvPaintText.getTextSize() * 2.0f);
            mSvDrawableBounds = new Rect(0, 0, mSvBarHeight, mSvBarHeight);

            // All icons share one bounds square at the origin; Entry.draw translates the canvas to
            // place each one.
            for (VectorDrawableCompat fd : mSvDrawable) {
                fd.setBounds(mSvDrawableBounds);
            }
        }

        canvas.drawRect(mGridBounds, mGridPaintBackground);

        // vertical grid line(s)
        canvas.drawLine(mSvBarXOffset, mGridBounds.top, mSvBarXOffset, mGridBounds.bottom, mGridPaintLine);
        canvas.drawLine(mSvFlagsXOffset, mGridBounds.top, mSvFlagsXOffset, mGridBounds.bottom, mGridPaintLine);

        // Rows number max(entries, 8), so every entry gets a row.
        for (int idx = 0; idx < svEntries; idx += 1) {
            Entry entry = mData.get(idx);
            entry.draw(this, canvas, idx);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        int chartWidth = w - (getPaddingLeft() + getPaddingRight());
        int chartHeight = h - (getPaddingTop() + getPaddingBottom());

        mGridBounds = new Rect(0, 0, chartWidth, chartHeight);
        mGridBounds.offsetTo(getPaddingLeft(), getPaddingTop());

        // The flags column is three text sizes wide at the right edge.
        int flagsWidth = Math.round(mSvPaintText.getTextSize() * 3.0f);
        mSvFlagsXOffset = getPaddingLeft() + chartWidth - flagsWidth;
        // The bar scale depends on the flags offset, so the next draw recomputes the rows.
        mSvLineHeight = 0;
    }

    /**
     * Keeps the caller's list by reference and requests no redraw here.
     */
    public void setData(ArrayList<GpsOneSvBarChart.Entry> data) {
        mData = data;
    }


    static public class Entry {
        private final String mFlags;
        private final int mConstellationType;
        private final String mBand;
        private final int mSvId;
        private final float mCno;
        private final float mFrequency;
        /**
         * Each entry carries its own fill paint in the colour passed to the constructor.
         */
        private final Paint mPaintFill;

        public Entry(int constellationType, int svId, float frequencyHz, String band, float cno, int fillColor, String flags) {
            mConstellationType = constellationType;
            mSvId = svId;
            mFrequency = frequencyHz;
            mBand = band;
            mCno = cno;

            mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintFill.setColor(fillColor);

            mFlags = flags;
        }
        private void draw(GpsOneSvBarChart chart, Canvas canvas, int svIndex) {
            // Row top comes from the index; the icon is inset from the row's left edge and top by
            // the padding.
            int yPos = chart.mGridBounds.top + svIndex * chart.mSvLineHeight;
            int xPos = chart.mGridBounds.left + chart.mSvLinePadding;
            int yOffset = yPos + chart.mSvLinePadding;
            canvas.translate(xPos, yOffset);
            chart.mSvDrawable[mConstellationType].draw(canvas);
            // Translating back restores the canvas origin for the text and bar drawn next.
            canvas.translate(-xPos, -yOffset);

            Rect bounds = new Rect(chart.mSvDrawableBounds);
            bounds.offset(xPos, yOffset);
            // Baselines sit half a text size below the row centre, which roughly centres the text
            // vertically.
            canvas.drawText(Integer.toString(mSvId), bounds.right + chart.mSvTextMargin, bounds.centerY() + chart.mSvTextMargin, chart.mSvPaintText);
            canvas.drawText(mBand, chart.mSvBandXOffset, bounds.centerY() + chart.mSvTextMargin, chart.mSvPaintText);
            canvas.drawText(mFlags, chart.mSvFlagsXOffset + chart.mSvTextMargin, bounds.centerY() + chart.mSvTextMargin, chart.mSvPaintText);

            if (mCno > 0.0f) {
                // Width is linear in C/N0, e.g. 30 with a 400 px full scale gives 200 px; a C/N0
                // of zero or less draws neither the bar nor its value.
                Rect bar = new Rect(0, 0, Math.round( mCno * chart.mSvBarFullScale / SV_MAX_CNO), chart.mSvBarHeight);
                bar.offsetTo(chart.mSvBarXOffset, yOffset);
                canvas.drawRect(bar, mPaintFill);

                canvas.drawText(Integer.toString(Math.round(mCno)), bar.right + chart.mSvTextMargin, bar.centerY() + chart.mSvTextMargin, chart.mSvPaintText);
            }


            if (svIndex != 0)   // no line on first entry
                canvas.drawLine(chart.mGridBounds.left, yPos, chart.mGridBounds.right, yPos, chart.mGridPaintLine);
        }

        public int getConstellationType() {
            return mConstellationType;
        }
        /**
         * Frequency is kept for callers but not drawn.
         */
        public float getFrequency() {
            return mFrequency;
        }
        public int getSvId() {
            return mSvId;
        }
    }
}
