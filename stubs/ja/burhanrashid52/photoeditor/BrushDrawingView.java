// Part of the PhotoEditor stand-in: the transparent overlay that keeps the brush strokes drawn by
// touch. Eraser strokes use PorterDuff CLEAR inside the overlay's own layer, so they remove strokes
// but not the source image below.
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class BrushDrawingView extends View {
    private static final class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke current;
    boolean drawingEnabled;
    boolean eraser;
    float brushSize = 25;
    int brushColor = Color.BLACK;

    BrushDrawingView(Context context) {
        super(context);
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The eraser takes the brush size; PhotoEditor keeps a separate eraser size.
        paint.setStrokeWidth(brushSize);
        paint.setColor(eraser ? Color.BLACK : brushColor);
        if (eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(null, null);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!drawingEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(newPaint());
                current.path.moveTo(x, y);
                current.path.lineTo(x, y);
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    // Each move adds a straight segment, unlike PhotoEditor, which smooths moves
                    // into quadratic curves and skips tiny ones.
                    current.path.lineTo(x, y);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    current = null;
                }
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }
}
