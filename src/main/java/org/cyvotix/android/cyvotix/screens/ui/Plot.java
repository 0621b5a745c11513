/*
 * Draws a list of numbers as a connected line graph scaled to fill the view. Either setDataRaw
 * overload turns its input into doubles and hands it to setData. setData finds the minimum and
 * maximum with a 10% margin, turns neighbouring values into line segments in view pixels, then
 * asks for a redraw. onSizeChanged rebuilds the segments because they depend on width and height.
 * The data fields are read and written under mDrawLock, so data can be set from a non-UI thread
 * while onDraw runs.
 */
package org.cyvotix.android.cyvotix.screens.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class Plot extends View {

    /**
     * Segment endpoints for Canvas.drawLines, four floats (x0, y0, x1, y1) per pair of
     * neighbouring values, so n values give 4 * (n - 1) entries.
     */
    private float[] mValues;
    private int mDataLength;
    private List<Double> mDataRaw = new ArrayList<>();

    private double mMin;
    private double mMax;

    private final Paint mPaint = new Paint();

    /**
     * A zero-length array used only as the monitor that guards the data fields.
     */
    final Object[] mDrawLock = new Object[0];

    public Plot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Plot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Plot(Context context) {
        super(context);
        init();
    }

    private void init() {
        mPaint.setColor(0xFF444444);
        mPaint.setStrokeWidth(3);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (mDrawLock) {
            // After clear, or when all values are equal, mValues may still hold segments from
            // earlier data, so drawing is skipped.
            if (mDataLength > 0 && mMax - mMin != 0) {
                canvas.drawLines(mValues, mPaint);
            }
        }
    }

    public void setDataRaw(ArrayList<Integer> dataRaw) {
        ArrayList<Double> doubles = new ArrayList<>();
        if (dataRaw != null) {
            for (Integer value : dataRaw) {
                doubles.add(value.doubleValue());
            }
        }
        // A null list becomes an empty one, which calculateRestraints ignores, so the previous
        // graph stays on screen.
        setData(doubles);
    }

    public void setDataRaw(JsonArray dataRaw) {
        if (dataRaw != null) {
            // A null array is ignored entirely, leaving the current graph unchanged.
            setData(PlotData.fromJson(dataRaw));
        }
    }

    private void setData(List<Double> data) {
        // calculateLines reads the length, minimum and maximum set by calculateRestraints, so this
        // order is required.
        calculateRestraints(data);
        calculateLines();
        postInvalidate();
    }

    private void calculateRestraints(List<Double> data) {
        synchronized (mDrawLock) {
            // Returns before touching any field, so the previous data stays in place.
            if (data == null || data.size() == 0) {
                return;
            }
            // The list object itself is kept, not copied; clear() later empties this same list.
            mDataRaw = data;
            mDataLength = mDataRaw.size();
            mMin = mDataRaw.get(0);
            mMax = mDataRaw.get(0);

            for (double v : mDataRaw) {
                if (v > mMax) {
                    mMax = v;
                }
                if (v < mMin) {
                    mMin = v;
                }
            }
            // add 10% border
            double border = (mMax - mMin) * 0.1;
            // For example, values from 0 to 10 give a border of 1, widening the range to -1
            // through 11 so that no point touches the top or bottom edge.
            mMax += border;
            mMin -= border;
        }
    }

    private void calculateLines() {
        synchronized(mDrawLock) {
            int length = mDataLength;
            if (length == 0 || mMax - mMin == 0) {
                return;
            }
            mValues = new float[4 * (length - 1)];

            // The step divides by length, not length - 1, so the last point lands at (n-1)/n of
            // the width; with 2 values and width 200 the step is 100 and the only segment runs
            // from x 0 to x 100.
            float widthStep = (float) getWidth() / (float) (length);
            float heightRatio = (float) (getHeight() / (mMax - mMin));
            for (int i = 0; i < length - 1; i++) {
                // This equals mMax minus the value, so larger values sit nearer the top, because
                // canvas y grows downward.
                double val1 = (mMax - mMin) - (mDataRaw.get(i) - mMin);
                double val2 = (mMax - mMin) - (mDataRaw.get(i + 1) - mMin);
                mValues[i * 4] = i * widthStep;
                // Example: height 120 with the range -1 to 11 gives a ratio of 10, so value 0 maps
                // to y 110 and value 10 maps to y 10.
                mValues[i * 4 + 1] = (float) (val1 * heightRatio);
                mValues[i * 4 + 2] = (i + 1) * widthStep;
                mValues[i * 4 + 3] = (float) (val2 * heightRatio);
            }
        }
    }

    /**
     * This is called during layout when the size of this view has changed. If
     * you were just added to the view hierarchy, you're called with the old
     * values of 0.
     *
     * @param w    Current width of this view.
     * @param h    Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout, width and height are 0, so segments built then collapse to x 0;
        // rebuilding here places them once the real size is known.
        calculateLines();
    }

    public void clear() {
        synchronized (mDrawLock) {
            // A length of zero makes onDraw skip drawing even though mValues still holds the old
            // segments.
            mDataLength = 0;
            mDataRaw.clear();
        }
        postInvalidate();
    }
}
