/*
 * Draws a scatter chart with two dots per entry: a TTFF value against the left y-axis and an HE
 * value against the right y-axis, both at the same integer x position. onSizeChanged fixes the
 * outer chart rectangle and the dot size. Each onDraw rescans the list given to setData and rounds
 * both maxima up to a multiple of Y_SLOTS. It then fits the grid inside the chart rectangle around
 * the label widths and stores the scale factors in fields. Entry.draw reads those fields and the
 * shared dot rectangle, so entries are drawn only from inside onDraw, after the scales are set.
 */
package net.valvaria.gpsone;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class GpsOneStatisticsScatterChart extends View {
    /**
     * Number of equal vertical divisions on both y-axes; both maxima are rounded to a multiple of
     * it so every label step is a whole number.
     */
    private static final int Y_SLOTS = 5;

    /**
     * Pixels per x slot, per TTFF unit and per HE unit; recomputed on every draw and read by
     * Entry.draw.
     */
    private float mXValScale;
    private float mTtffScale;
    private float mHeScale;

    /**
     * Dot radius and a reusable square twice that size, moved to each dot's position before
     * drawing.
     */
    private int mEntryCircleRadius;
    private RectF mEntryBounds;
    private Paint mEntryPaintTtff;
    private Paint mEntryPaintHe;

    private Paint mGridPaintXAxis;
    private Paint mGridPaintYAxisLeft;
    private Paint mGridPaintYAxisRight;
    private Paint mGridPaintBackground;
    private Rect mGridBounds;
    private Rect mGridTextBounds;
    /**
     * Outer drawing area set in onSizeChanged; mGridBounds is rederived from it on every draw.
     */
    private Rect mChartBounds;

    private ArrayList<Entry> mData;

    public GpsOneStatisticsScatterChart(Context context) {
        super(context);
        create(context);
    }

    public GpsOneStatisticsScatterChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }

    public GpsOneStatisticsScatterChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create(context);
    }

    public GpsOneStatisticsScatterChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        create(context);
    }

    private void create(Context context) {
        // The colour at index 0 is read with gray as fallback; the label size comes from a dimen
        // resource instead.
        TypedArray a = context.obtainStyledAttributes(R.style.AppTheme, new int[] { android.R.attr.textColorTertiary, android.R.attr.textSize });
        int gridPaintXAisColor = a.getColor(0, Color.GRAY);
        float gridPaintTextSize = context.getResources().getDimension(R.dimen.text_size_xs);
        a.recycle();

        mGridTextBounds = new Rect();

        mGridPaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaintBackground.setStyle(Paint.Style.FILL);
        mGridPaintBackground.setColor(ContextCompat.getColor(context, R.color.transparent));

        mGridPaintXAxis = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaintXAxis.setStyle(Paint.Style.FILL);
        mGridPaintXAxis.setColor(gridPaintXAisColor);
        mGridPaintXAxis.setTextSize(gridPaintTextSize);

        mGridPaintYAxisLeft = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaintYAxisLeft.setStyle(Paint.Style.FILL);
        mGridPaintYAxisLeft.setColor(ContextCompat.getColor(context, R.color.spring_green));
        mGridPaintYAxisLeft.setTextSize(gridPaintTextSize);

        mGridPaintYAxisRight = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaintYAxisRight.setStyle(Paint.Style.FILL);
        mGridPaintYAxisRight.setColor(ContextCompat.getColor(context, R.color.rose));
        mGridPaintYAxisRight.setTextSize(gridPaintTextSize);

        // TTFF dots share the left-axis colour and HE dots the right-axis colour, so each series
        // matches its axis labels.
        mEntryPaintTtff = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEntryPaintTtff.setStyle(Paint.Style.FILL);
        mEntryPaintTtff.setColor(ContextCompat.getColor(context, R.color.spring_green));

        mEntryPaintHe = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEntryPaintHe.setStyle(Paint.Style.FILL);
        mEntryPaintHe.setColor(ContextCompat.getColor(context, R.color.rose));

        mData = new ArrayList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Starting both maxima at 1 keeps the scales finite when the list is empty or all values
        // are zero; maxXVal 0 still gives three x slots.
        float maxTtff = 1.0f;
        float maxHe = 1.0f;
        int maxXVal = 0;

        for (Entry entry : mData) {
            maxTtff = Math.max(maxTtff, entry.mTtff);
            maxHe = Math.max(maxHe, entry.mHe);
            maxXVal = Math.max(maxXVal, entry.mXVal);
        }

        // When the first entry has the random-delay flag, the x range is fixed at 0..29 whatever
        // the data holds, giving 32 slots.
        if (!mData.isEmpty() && mData.get(0).mRandomDelay) {
            maxXVal = 29;
        }

        // The two extra slots leave one empty slot at each end: x values map to slots
        // 1..maxXVal+1, and the grid spans xSlots-1 slot widths.
        int xSlots = maxXVal + 1 + 2;
        int ySlots = Y_SLOTS ;

        // Rounds up to the next multiple of ySlots, e.g. 12.3 has mod 2.3 and becomes 15, 1.0
        // becomes 5, and an exact 20 stays 20.
        float mod = maxTtff % ySlots;
        maxTtff = (int) (mod != 0 ? maxTtff + ySlots - mod : maxTtff);

        mod = maxHe % ySlots;
        maxHe = (int) (mod != 0 ? maxHe + ySlots - mod : maxHe);


        // Two text heights below the grid hold the x labels; one text height above leaves room for
        // the top y label, which is centred on the grid's top edge.
        mGridBounds.bottom = mChartBounds.bottom - (int) (mGridPaintXAxis.getTextSize() * 2.0f);
        mGridBounds.top = mChartBounds.top + (int) mGridPaintXAxis.getTextSize();

        // Each side margin fits the widest y label plus one text size of gap, e.g. a maximum of 15
        // has two digits, so the margin is three text sizes.
        int gridMarginLeft = String.valueOf((int) maxTtff).length();
        int gridMarginRight = String.valueOf((int) maxHe).length();
        gridMarginLeft = (int) (mGridPaintYAxisLeft.getTextSize() * (gridMarginLeft + 1));
        gridMarginRight = (int) (mGridPaintYAxisRight.getTextSize() * (gridMarginRight + 1));

        mGridBounds.left = mChartBounds.left + gridMarginLeft;
        mGridBounds.right = mChartBounds.right - gridMarginRight;

        // Example: 32 slots over a 620 px grid gives 620 / 31 = 20 px per slot.
        mXValScale = mGridBounds.width() / (float) (xSlots - 1);
        mTtffScale = mGridBounds.height() / maxTtff;
        mHeScale = mGridBounds.height() / maxHe;


        canvas.drawRect(mGridBounds, mGridPaintBackground);

        // x-Axis
        canvas.drawLine(mGridBounds.left, mGridBounds.bottom, mGridBounds.right, mGridBounds.bottom, mGridPaintXAxis);

        // y-Axis (TTFF and HE)
        canvas.drawLine(mGridBounds.left, mGridBounds.top, mGridBounds.left, mGridBounds.bottom, mGridPaintYAxisLeft);
        canvas.drawLine(mGridBounds.right, mGridBounds.top, mGridBounds.right, mGridBounds.bottom, mGridPaintYAxisRight);

        // y-Axis grid lines
        float yStep = mGridBounds.height() / (float) ySlots;
        // Lines sit one to four steps above the x-axis; the fifth division ends at the grid top,
        // which gets no line. These four lines are written out for a Y_SLOTS of 5 and do not
        // follow a change of that constant.
        float yDy = yStep;
        canvas.drawLine(mGridBounds.left, mGridBounds.bottom - yDy,
                mGridBounds.right, mGridBounds.bottom - yDy, mGridPaintXAxis);

        yDy += yStep;
        canvas.drawLine(mGridBounds.left, mGridBounds.bottom - yDy,
                mGridBounds.right, mGridBounds.bottom - yDy, mGridPaintXAxis);

        yDy += yStep;
        canvas.drawLine(mGridBounds.left, mGridBounds.bottom - yDy,
                mGridBounds.right, mGridBounds.bottom - yDy, mGridPaintXAxis);

        yDy += yStep;
        canvas.drawLine(mGridBounds.left, mGridBounds.bottom - yDy,
                mGridBounds.right, mGridBounds.bottom - yDy, mGridPaintXAxis);


        // Values for x-Axis
        String str = String.valueOf(xSlots - 1);
        // The largest label, xSlots-1, sets the width used to space all x labels.
        mGridPaintXAxis.getTextBounds(str, 0, str.length(), mGridTextBounds);

        // Each label is given at least four label widths; modXValue first holds how many such
        // labels fit, then becomes the step between labelled slots.
        float xSlotWith = Math.max(4 * mGridTextBounds.width(), mGridBounds.width() / (float) xSlots);
        int modXValue = Math.max(1, (int) (mGridBounds.width() / xSlotWith));
        // Example: a 600 px grid, 32 slots and a 20 px label give a slot width of max(80, 18.75) =
        // 80, so 7 fit, and the step is (32 + 32 % 7) / 7 = 36 / 7 = 5, labelling 1, 6, 11, 16, 21
        // and 26.
        modXValue = (xSlots + (xSlots % modXValue)) / modXValue;
        // Labels skip the two empty end slots and are centred under their slot; the label n sits
        // above entries whose x value is n-1.
        for (int idx = 1; idx < xSlots - 1; idx += modXValue) {
            str = String.valueOf(idx);
            mGridPaintXAxis.getTextBounds(str, 0, str.length(), mGridTextBounds);
            canvas.drawText(str, mGridBounds.left + (idx * mXValScale) - mGridTextBounds.width() / 2.0f,
                    mGridBounds.bottom + mGridPaintXAxis.getTextSize() * 2.0f, mGridPaintXAxis);
        }

        // Values for y-Axes (TTFF and HE)
        int addendMaxTtff = (int) maxTtff / ySlots;
        int addendMaxHe = (int) maxHe / ySlots;
        for (int idx = 0; idx < ySlots + 1; idx += 1) {
            int yTtffVal = idx * addendMaxTtff;
            str = String.valueOf(yTtffVal);
            mGridPaintYAxisLeft.getTextBounds(str, 0, str.length(), mGridTextBounds);
            // Left labels end one text size left of the axis; adding half the text height centres
            // each one on its line.
            canvas.drawText(str, mGridBounds.left - mGridTextBounds.width() - mGridPaintYAxisLeft.getTextSize(),
                    mGridBounds.bottom - yTtffVal * mTtffScale + mGridTextBounds.height() / 2.0f,
                    mGridPaintYAxisLeft);

            int yHeVal = idx * addendMaxHe;
            str = String.valueOf(yHeVal);
            mGridPaintYAxisRight.getTextBounds(str, 0, str.length(), mGridTextBounds);
            // Right labels start one text size to the right of the right axis.
            canvas.drawText(str, mGridBounds.right + mGridPaintYAxisLeft.getTextSize(),
                    mGridBounds.bottom - yHeVal * mHeScale + mGridTextBounds.height() / 2.0f,
                    mGridPaintYAxisRight);
        }

        // Entries
        for (Entry entry : mData) {
            // Dots are drawn last so they sit on top of the grid lines and labels.
            entry.draw(this, canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        int chartWidth = w - (getPaddingLeft() + getPaddingRight());
        int chartHeight = h - (getPaddingTop() + getPaddingBottom());

        // The chart height loses one more text size at the bottom, below the x labels.
        mChartBounds = new Rect(0, 0, chartWidth,
                chartHeight - Math.round(mGridPaintXAxis.getTextSize()));
        mChartBounds.offsetTo(getPaddingLeft(), getPaddingTop());

        // onDraw overwrites every edge of this copy, but it must exist before the first draw.
        mGridBounds = new Rect(mChartBounds);

        // Example: a 600 x 300 chart gives a radius of 5 and a 10 px square.
        mEntryCircleRadius = Math.min(chartWidth, chartHeight) / 60;
        mEntryBounds = new RectF(0, 0, 2 * mEntryCircleRadius, 2 * mEntryCircleRadius);
    }

    public void setData(ArrayList<GpsOneStatisticsScatterChart.Entry> data) {
        // Keeps the caller's list by reference and requests no redraw here.
        mData = data;
    }


    static public class Entry {
        private final float mTtff;
        private final float mHe;
        private final int mXVal;
        /**
         * onDraw reads this flag from the first entry only.
         */
        private final boolean mRandomDelay;

        public Entry(float ttff, float he, int xValue, boolean useRandomDelay) {
            mTtff = ttff;
            mHe = he;
            mXVal = xValue;
            mRandomDelay = useRandomDelay;
        }
        private void draw(GpsOneStatisticsScatterChart chart, Canvas canvas) {
            // Negative values skip drawing; they also never raise the maxima, which start at 1 and
            // 0.
            if (mTtff < 0.0f || mHe < 0.0f || mXVal < 0) {
                return;
            }

            // X value n lands in slot n+1, so x 0 is one slot width right of the left axis.
            float posX = chart.mGridBounds.left + ((mXVal + 1) * chart.mXValScale);
            float posYTtff = chart.mGridBounds.bottom - (mTtff * chart.mTtffScale);
            float posYHe = chart.mGridBounds.bottom - (mHe * chart.mHeScale);

            // The one shared rectangle is moved for each dot in turn, so draw calls must not
            // overlap.
            chart.mEntryBounds.offsetTo(posX - chart.mEntryCircleRadius, posYTtff - chart.mEntryCircleRadius);
            canvas.drawOval(chart.mEntryBounds, chart.mEntryPaintTtff);

            chart.mEntryBounds.offsetTo(posX - chart.mEntryCircleRadius, posYHe - chart.mEntryCircleRadius);
            canvas.drawOval(chart.mEntryBounds, chart.mEntryPaintHe);
        }
    }
}
