// Stand-in for duanhong169 ColorPicker's ColorPickerView: a hue (around) / saturation (outwards)
// wheel at full brightness. A touch takes the opaque colour under the finger and tells the
// observers (fromUser = true); setInitialColor tells them with fromUser = false.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the wheel is here, and getColor() always has full brightness after a touch; the library's
 * ColorPickerView also holds brightness and alpha sliders that shape its colour.
 */
public class ColorPickerView extends View {
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ColorObserver> observers = new ArrayList<>();
    private int color = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3);
    }

    public void setInitialColor(int color) {
        this.color = color;
        invalidate();
        notifyObservers(false);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public int getColor() {
        return color;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 8;
    }

    private void notifyObservers(boolean fromUser) {
        for (ColorObserver observer : new ArrayList<>(observers)) {
            observer.onColor(color, fromUser, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (240 * getResources().getDisplayMetrics().density);
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? w : size,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? h : size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f;
        float cy = h / 2f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{60f * i % 360, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(cx, cy, hues, null));
        saturationPaint.setShader(new RadialGradient(cx, cy, Math.max(1f, radius()),
                Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius(), huePaint);
        canvas.drawCircle(cx, cy, radius(), saturationPaint);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        double angle = Math.toRadians(hsv[0]);
        float x = cx + (float) (hsv[1] * radius() * Math.cos(angle));
        float y = cy + (float) (hsv[1] * radius() * Math.sin(angle));
        markerPaint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, 12, markerPaint);
        markerPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 9, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        color = Color.HSVToColor(new float[]{hue, saturation, 1f});
        invalidate();
        notifyObservers(true);
        return true;
    }
}
