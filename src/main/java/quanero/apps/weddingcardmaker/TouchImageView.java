/*
 * Shows an image fitted and centred, lets the user zoom it by pinch or double tap, and lets them
 * pan it while zoomed. Three matrices work together. baseMatrix fits the drawable's intrinsic size
 * into the padded area, zoomMatrix holds the user's scale and pan in view coordinates, and
 * drawMatrix is their product, which is handed to the ImageView. applyMatrix rebuilds this after
 * every change and clamps the pan, writing the correction back into zoomMatrix; any new image or
 * size resets the zoom. While zoomed, touches are kept from the parent, so drags pan the image.
 */
package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import imaging.BitmapLoader;

/**
 * An ImageView that shows its drawable fitted and centred, and lets the user zoom it with a pinch
 * or a double tap and pan it while zoomed. Any image loader that sets a drawable or bitmap on an
 * ImageView (Picasso, Glide) works with it.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Zoom is relative to the fitted image: 1 is the fitted size and 4 is four times it.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Total zoom relative to the fitted image, kept between MIN_ZOOM and MAX_ZOOM; zoomMatrix
     * carries the same scale.
     */
    private float currentZoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type makes the ImageView draw with the matrix set in applyMatrix
        // instead of its own fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: any zoom goes back to fitted, and a fitted image zooms to
                // 2.5 times around the tapped point.
                if (currentZoom > MIN_ZOOM) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (currentZoom > MIN_ZOOM) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to move the image with the finger; applyMatrix then stops
                    // the pan at the image edges.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    return true;
                }
                // Unzoomed, a drag is left unhandled here.
                return false;
            }
        });
    }

    /** Back to the fitted, centred image. */
    public void resetZoom() {
        zoomMatrix.reset();
        currentZoom = 1f;
        applyMatrix();
    }

    /** Zooms by factor around the point (x, y) in view coordinates, kept within 1..4. */
    public void zoomBy(float factor, float x, float y) {
        // The factor is applied only as far as the limits allow: at zoom 3, a factor of 2 gives
        // target 4 and an applied scale of 4/3, so the matrix scale and currentZoom stay equal.
        float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, currentZoom * factor));
        float applied = target / currentZoom;
        currentZoom = target;
        // Scaling around (x, y) keeps that point fixed on screen.
        zoomMatrix.postScale(applied, applied, x, y);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    /**
     * Decodes the image at once, scaled to at most twice the screen size; an image that cannot be
     * read (missing, no permission) leaves the view empty instead of failing at layout time.
     */
    @Override
    public void setImageURI(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            // The larger screen side, doubled and capped at 4096, is passed to the loader as the
            // size limit: on a 1080 by 2340 screen, 4680 is capped to 4096.
            int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            try {
                bitmap = BitmapLoader.loadBitmap(getContext(), uri, Math.min(4096, 2 * screen));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageDrawable(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** A new image or size starts unzoomed. */
    private void fitImage() {
        if (zoomMatrix == null) {
            // called from the super constructor
            return;
        }
        // Clears zoom and pan, so the new image or size starts from the fitted view.
        zoomMatrix.reset();
        currentZoom = 1f;
        applyMatrix();
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a drawable, a laid-out size and an intrinsic size nothing can be fitted, so only
        // the user matrix is set; the clamping below needs all of them.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            setImageMatrix(zoomMatrix);
            return;
        }
        // CENTER keeps the aspect ratio and centres the image in the padded content area.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // Keep the image covering the view while zoomed, centred where it is smaller.
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // rect now holds where the image lands after fit and zoom, in content coordinates.
        drawMatrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        // A side no larger than the view is centred; a larger one is pushed so no gap shows at
        // either edge. In a view 1000 wide, an image 800 wide at left 50 gives dx 50, and one 1500
        // wide at left 20 gives dx -20.
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        // The correction goes into zoomMatrix too, so later gestures start from the clamped
        // position rather than from beyond the edges.
        zoomMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
        invalidate();
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Tells a parent whether the image can still pan sideways; an unzoomed image never reports
        // horizontal scroll.
        if (currentZoom <= MIN_ZOOM || getDrawable() == null) {
            return false;
        }
        rect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (direction < 0) {
            // The half-pixel margin keeps rounding from reporting scroll room when an edge already
            // lines up with the view.
            return rect.left < -0.5f;
        }
        return rect.right > viewWidth + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch, a drag and a double tap are all recognised
        // from the same stream.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        ViewParent parent = getParent();
        if (parent != null && (currentZoom > MIN_ZOOM || event.getPointerCount() > 1)) {
            // While zoomed the pager must not take the drag as a page swipe.
            parent.requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }
}
