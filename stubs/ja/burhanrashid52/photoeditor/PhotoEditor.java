// Stand-in for PhotoEditor's PhotoEditor: brush and eraser on the PhotoEditorView's overlay, texts
// as TextViews on the view (drag to move; pinch to scale when enabled), and saveAsFile, which draws
// the view at the source image's own size (the view's size when there is no image) and writes a PNG.
package ja.burhanrashid52.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoEditor {

    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView parentView;
        private boolean pinchTextScalable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.parentView = photoEditorView;
        }

        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            this.pinchTextScalable = pinchTextScalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }

    private final Context context;
    private final PhotoEditorView parentView;
    private final BrushDrawingView brush;
    private final boolean pinchTextScalable;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        parentView = builder.parentView;
        brush = parentView.getBrushDrawingView();
        pinchTextScalable = builder.pinchTextScalable;
    }

    /** Turns brush drawing on or off; turning it on draws with the brush colour (not the eraser). */
    public void setBrushDrawingMode(boolean brushDrawingMode) {
        brush.drawingEnabled = brushDrawingMode;
        brush.eraser = false;
    }

    public void setBrushSize(float size) {
        brush.brushSize = size;
    }

    public void setBrushColor(int color) {
        brush.brushColor = color;
    }

    /** Touch now erases strokes (with the brush size) until setBrushDrawingMode is called. */
    public void brushEraser() {
        // The library erases with a separate eraser size set apart from the brush size; this stub
        // erases with the brush size.
        brush.drawingEnabled = true;
        brush.eraser = true;
    }

    public void addText(String text, int colorCodeTextView) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(colorCodeTextView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        makeMovable(textView);
        parentView.addView(textView, params);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void makeMovable(TextView view) {
        ScaleGestureDetector scaler = !pinchTextScalable ? null : new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        view.setScaleX(view.getScaleX() * detector.getScaleFactor());
                        view.setScaleY(view.getScaleY() * detector.getScaleFactor());
                        return true;
                    }
                });
        float[] last = new float[2];
        // Texts here only move with one finger and, if enabled, scale with a pinch; the library's
        // touch handling for added views also lets two fingers rotate them.
        view.setOnTouchListener((v, event) -> {
            if (scaler != null) {
                scaler.onTouchEvent(event);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                v.setTranslationX(v.getTranslationX() + event.getRawX() - last[0]);
                v.setTranslationY(v.getTranslationY() + event.getRawY() - last[1]);
            }
            last[0] = event.getRawX();
            last[1] = event.getRawY();
            return true;
        });
    }

    /** Writes the edited image as PNG to imagePath, then answers on the main thread. */
    public void saveAsFile(String imagePath, OnSaveListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // The bitmap is drawn and written on the calling thread here, with only the listener
            // call posted to the main thread; the library writes the file in a background task.
            Bitmap bitmap = render();
            try (FileOutputStream out = new FileOutputStream(imagePath)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Cannot write " + imagePath);
                }
            }
            main.post(() -> listener.onSuccess(imagePath));
        } catch (IOException | RuntimeException e) {
            main.post(() -> listener.onFailure(e));
        }
    }

    private Bitmap render() {
        int width = parentView.getWidth();
        int height = parentView.getHeight();
        Matrix viewToImage = new Matrix();
        ImageView source = parentView.getSource();
        Drawable drawable = source.getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Where the image is shown in the view, mapped back onto the image's own pixels.
            RectF shown = new RectF(drawable.getBounds());
            source.getImageMatrix().mapRect(shown);
            shown.offset(source.getLeft() + source.getPaddingLeft(), source.getTop() + source.getPaddingTop());
            if (!shown.isEmpty()) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                viewToImage.setRectToRect(shown, new RectF(0, 0, width, height), Matrix.ScaleToFit.FILL);
            }
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("The editor view has not been laid out");
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.concat(viewToImage);
        parentView.draw(canvas);
        return bitmap;
    }
}
