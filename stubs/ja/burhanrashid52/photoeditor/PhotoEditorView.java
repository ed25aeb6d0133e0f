// Stand-in for PhotoEditor's PhotoEditorView: the source ImageView with a transparent brush overlay
// on top; texts added by PhotoEditor go above both.
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PhotoEditorView extends RelativeLayout {
    private ImageView source;
    private BrushDrawingView brushDrawingView;

    public PhotoEditorView(Context context) {
        super(context);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        source = new ImageView(getContext());
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(source, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        brushDrawingView = new BrushDrawingView(getContext());
        // The overlay here fills the whole editor view, so strokes can land outside the shown
        // image; the library aligns its brush view to the source image's top and bottom.
        addView(brushDrawingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getSource() {
        return source;
    }

    BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }
}
