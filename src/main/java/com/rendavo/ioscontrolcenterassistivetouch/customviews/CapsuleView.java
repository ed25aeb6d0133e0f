/*
 * Draws a filled, anti-aliased pill shape of a fixed width, height and colour: two circles at the
 * ends joined by a rectangle.
 */
package com.rendavo.ioscontrolcenterassistivetouch.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CapsuleView extends View {
    /**
     * These are drawing sizes in pixels and are separate from the view's measured size.
     */
    int height = 20, width = 300, color = Color.RED;

    public CapsuleView(Context context, int width1, int height1, int color1) {
        super(context);
        width = width1;
        height = height1;
        color = color1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        // For height 20 and width 300 the radius is 10. Circles are centred at x=10 and x=290, and
        // the rectangle spans x 10–290 over the full height.
        int radius = height / 2;

        // two end circles joined by a rectangle
        canvas.drawCircle(radius, radius, radius, paint);
        canvas.drawCircle(width - radius, radius, radius, paint);
        canvas.drawRect(radius, 0, width - radius, height, paint);

        super.onDraw(canvas);
    }

    /**
     * The setters only store the new size, which is used on the next draw pass.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
