/*
 * Draws a volume level as a row of equal segments 4dp tall. The first `current` segments are white
 * and the rest are dark. The segment width comes from the width captured in onMeasure.
 */
package com.rendavo.ioscontrolcenterassistivetouch.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class VolumeView extends View {

    /**
     * Filled from the width spec in onMeasure and read by onDraw to size the segments.
     */
    int width;
    int max = 15;
    int current = 5;
    Context context;
    public VolumeView(Context context) {
        super(context);
        this.context = context;
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Multiplies by the display density, so 4dp is 8px at density 2.0.
     */
    public float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint white = new Paint();
        white.setColor(Color.WHITE);
        white.setStyle(Paint.Style.FILL_AND_STROKE);


        Paint dark = new Paint();
        dark.setColor(Color.parseColor("#ff24222f"));
        dark.setStyle(Paint.Style.FILL_AND_STROKE);
        // Integer division: 300px across 15 segments gives 20px each, and spare pixels at the
        // right stay empty. max must not be 0. Each bar is 20px minus the 2dp gap, so 16px at
        // density 2.0.
        int segmentWidth = width / max;
        int height = (int) dpToPx(context, 4);
        int spaceBetween = (int) dpToPx(context, 2);
        for (int i = 0; i < max; i++) {
            int left = i * segmentWidth;
            int right = left + segmentWidth - spaceBetween;
            // If current is at or above max, every segment is white. If it is 0 or negative, every
            // segment is dark.
            if (i < current) {
                canvas.drawRect(new Rect(left, 0, right, height), white);
            } else {
                canvas.drawRect(new Rect(left, 0, right, height), dark);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The setters only store the values, which the next onDraw uses.
     */
    public void setCurrent(int current) {
        this.current = current;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
