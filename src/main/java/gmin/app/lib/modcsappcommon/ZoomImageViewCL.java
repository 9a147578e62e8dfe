package gmin.app.lib.modcsappcommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a two-finger pinch about the pinch centre, from the fitted size (1x)
 * up to setMaxZoom. Used from layouts.
 */
public class ZoomImageViewCL extends ImageView {
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector detector;
    private float zoom = 1f;
    /**
     * Until setMaxZoom raises it, the clamp keeps zoom at 1, so pinching does nothing.
     */
    private float maxZoom = 1f;

    public ZoomImageViewCL(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The factor is clamped so zoom stays between 1 and maxZoom; back at 1 the view is
                // reset to its fitted place.
                float factor = Math.max(1f / zoom, Math.min(d.getScaleFactor(), maxZoom / zoom));
                // Example: zoom 2, maxZoom 3 and a gesture factor of 2 give factor 1.5 and zoom 3.
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                if (zoom <= 1f) zoomMatrix.reset();
                invalidate();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Always true, so the view keeps getting the gesture's later events.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The zoom acts on the canvas, leaving the ImageView's own fit matrix untouched.
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restore();
    }
}
