/*
 * A ScrollView whose scrolling can be switched off at runtime with setScrolling. While it is off,
 * it neither intercepts nor consumes touches, so they reach its children.
 */
package com.rendavo.ioscontrolcenterassistivetouch.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    /**
     * Starts true, so the view acts as a plain ScrollView until setScrolling(false) is called.
     */
    private boolean scrollingEnabled = true;


    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When enabled, the ScrollView decides whether to take the gesture from its children.
        if (isScrollingEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        return false; // don't intercept touch event so it's passing to a child
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While disabled, returning false means an event no child consumed goes back up to the
        // parent rather than scrolling this view.
        if (isScrollingEnabled()) {
            return super.onTouchEvent(ev);
        }
        return false; // don't process touch event so it's passing to a child
    }

    /**
     * Method which disables/enables scrolling
     */
    public void setScrolling(boolean scrolling) {
        this.scrollingEnabled = scrolling;
    }
}
