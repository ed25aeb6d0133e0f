/*
 * A seek bar drawn and touched vertically, with 0 at the bottom and max at the top. It swaps width
 * and height in measure and size handling, rotates the canvas when drawing, and maps touch Y to
 * progress itself. It can also report a long touch, from a 300 ms timer after touch-down or from
 * slow movement near the start point.
 */
package com.rendavo.ioscontrolcenterassistivetouch.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    /**
     * Touch-tracking state for the current gesture, reset on each ACTION_DOWN.
     */
    float touchDownY = 0;
    float lastY = 0;
    long touchDownTime = 0;
    boolean longPressPending = false;
    OnLongTouchListener longTouchListener;


    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    // draw the horizontal seek bar rotated so it runs bottom to top
    protected void onDraw(Canvas c) {
        // Rotating −90° and shifting by the height makes the base class's left-to-right track run
        // bottom to top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped so the base class measures as if it were horizontal. The result is
        // then swapped back into vertical dimensions.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw,
                                 int oldh) {
        // The base class is told the swapped size, so its track length matches the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // The raw action is switched on without masking, so multi-touch pointer actions match no
        // case but are still consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A move, a lift or a cancel clears this flag, and the delayed check below fires
                // only while the flag is still set.
                longPressPending = true;
                touchDownY = event.getY();
                lastY = touchDownY;
                touchDownTime = System.currentTimeMillis();
                if (longTouchListener != null) {
                    // report a long touch if the finger has not moved after 300 ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (longPressPending) {
                                // The argument passed to the callback is always 10.
                                longTouchListener.onLongTouch(10);
                            }
                        }
                    }, 300);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                longPressPending = false;
                if (longTouchListener != null) {
                    // This counts as a long touch when the finger moved under 20px since the last
                    // move, stays within 40px of the touch-down point, and more than 300 ms have
                    // passed. Returning early leaves progress unchanged for that event.
                    if (Math.abs(event.getY() - lastY) < 20 && Math.abs(event.getY() - touchDownY) < 40 && System.currentTimeMillis() - touchDownTime > 300) {
                        longTouchListener.onLongTouch(10);
                        return true;
                    }
                    lastY = event.getY();
                }
                // Y is inverted against the height. With max 100 and height 400, y=100 gives 100 −
                // 25 = 75. Values outside the view are clamped by setProgress to 0..max.
                setProgress(getMax() - (int) (getMax() * (event.getY())
                        / getHeight()));
                // Re-applies the swapped dimensions to the base class after each progress update.
                onSizeChanged(getWidth(), getHeight(), 0, 0);

                break;

            case MotionEvent.ACTION_UP:
                longPressPending = false;
                setProgress(getMax() - (int) (getMax() * (event.getY())
                        / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;

            case MotionEvent.ACTION_CANCEL:
                longPressPending = false;
                break;
        }
        return true;
    }

    public void setOnLongTouchListener(OnLongTouchListener l) {
        longTouchListener = l;
    }

    public interface OnLongTouchListener {
        void onLongTouch(long timeMillis);
    }
}
