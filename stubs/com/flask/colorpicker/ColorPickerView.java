// Stand-in for QuadFlask colorpicker's ColorPickerView: a wheel of colour dots (hue around,
// saturation outwards, full brightness; `density` rings). A touch selects the dot under the finger,
// keeping the alpha of the initial colour; lifting the finger tells the listeners.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring r holds 6r dots (ring 0 is the single centre dot), and rings are spaced evenly across a
 * wheel sized from the view's smaller side, which onMeasure makes square (260 dp when a side is
 * unspecified). A touch is mapped back to the nearest ring by its distance from the centre and to
 * the nearest dot on that ring by its angle. The selected ring and dot position the marker that
 * onDraw outlines, and setInitialColor and onTouchEvent keep them in step with the selected
 * colour.
 */
public class ColorPickerView extends View {

    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private WHEEL_TYPE wheelType = WHEEL_TYPE.FLOWER;
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private int selectedRing;
    private int selectedDot;

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWheelType(WHEEL_TYPE wheelType) {
        this.wheelType = wheelType;
        invalidate();
    }

    public void setDensity(int density) {
        this.density = Math.max(2, density);
        setInitialColor(selectedColor);
    }

    /** Selects this colour exactly; the marker goes to the nearest dot. */
    public void setInitialColor(int color) {
        selectedColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        selectedRing = Math.round(hsv[1] * (density - 1));
        selectedDot = Math.round(hsv[0] / 360f * dotCount(selectedRing)) % dotCount(selectedRing);
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    private static int dotCount(int ring) {
        return ring == 0 ? 1 : 6 * ring;
    }

    private float ringSpacing() {
        return wheelRadius() / (density - 1);
    }

    private float wheelRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * (density - 1) / density;
    }

    private float dotRadius(int ring) {
        float base = ringSpacing() / 2f;
        return wheelType == WHEEL_TYPE.FLOWER ? base * (0.5f + 0.5f * ring / (density - 1)) : base * 0.8f;
    }

    private static int dotColor(int ring, int dot, int ringsMax) {
        return Color.HSVToColor(new float[]{360f * dot / dotCount(ring), (float) ring / ringsMax, 1f});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (260 * getResources().getDisplayMetrics().density);
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        for (int ring = 0; ring < density; ring++) {
            for (int dot = 0; dot < dotCount(ring); dot++) {
                double angle = 2 * Math.PI * dot / dotCount(ring);
                paint.setColor(dotColor(ring, dot, density - 1));
                canvas.drawCircle(cx + (float) (ring * ringSpacing() * Math.cos(angle)),
                        cy + (float) (ring * ringSpacing() * Math.sin(angle)), dotRadius(ring), paint);
            }
        }
        double angle = 2 * Math.PI * selectedDot / dotCount(selectedRing);
        float x = cx + (float) (selectedRing * ringSpacing() * Math.cos(angle));
        float y = cy + (float) (selectedRing * ringSpacing() * Math.sin(angle));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, dotRadius(selectedRing) + 3, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, dotRadius(selectedRing), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        int ring = Math.min(density - 1, Math.round((float) Math.hypot(dx, dy) / ringSpacing()));
        double degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        selectedRing = ring;
        selectedDot = (int) Math.round(degrees / 360 * dotCount(ring)) % dotCount(ring);
        selectedColor = (dotColor(ring, selectedDot, density - 1) & 0x00FFFFFF) | (selectedColor & 0xFF000000);
        invalidate();
        if (action == MotionEvent.ACTION_UP) {
            for (OnColorSelectedListener listener : listeners) {
                listener.onColorSelected(selectedColor);
            }
        }
        return true;
    }
}
