/*
 * Lets the user trace an outline by touch over a bitmap drawn scaled into `bounds`, then cuts that
 * outline out of the bitmap. `onTouch` appends each touch position to the shared `points` list and
 * invalidates, so `onDraw` redraws the bitmap and a white stroke through the points. On
 * `ACTION_UP` with more than 12 points, the start point is appended to close the loop when the
 * lift point is not within reach of it. `cropBitmap` then fills the same points as a blurred mask,
 * keeps only the source pixels under it, and trims the result to its opaque area.
 */
package quanero.apps.weddingcardmaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CropView extends View implements View.OnTouchListener {
    /**
     * Set false once the outline has been closed, so later moves in the same gesture add nothing;
     * the next `ACTION_DOWN` sets it true again.
     */
    private boolean acceptingPoints = true;
    /**
     * Replaced on every `ACTION_DOWN` and appended as the last point to close the outline.
     */
    private Point startPoint = null;
    private Point endPoint = null;
    private Paint linePaint;
    /**
     * Shared by `onTouch`, `onDraw` and `cropBitmap`, and returned live by `getCropPoints`, so
     * callers see later touches.
     */
    private List<Point> points;
    /**
     * When true, `onTouch` adds the start point in place of any touch that lands near it and stops
     * accepting points.
     */
    private boolean autoClose;
    /**
     * Touch coordinates, the on-screen bitmap and the crop output all use this rectangle's size,
     * so it must match the view's drawn area for the crop to line up.
     */
    private final Rect bounds;
    private Bitmap sourceBitmap;

    // True when point lies within 3 px of target and enough points have been drawn.
    private boolean isNearPoint(Point point, Point target) {
        int targetX = target.x;
        int targetY = target.y;
        // Both bounds are exclusive, so with a target at (100, 100) only x and y from 98 to 102
        // pass.
        int minY = targetY - 3;
        int maxY = targetY + 3;
        int pointX = point.x;
        if (targetX - 3 < pointX && pointX < targetX + 3) {
            int pointY = point.y;
            // Requiring at least 10 points keeps the first touches, which sit next to the start,
            // from counting as a return to it.
            if (minY < pointY && pointY < maxY && this.points.size() >= 10) {
                return true;
            }
        }
        return false;
    }

    // Trims the bitmap to the bounding box of its non-transparent pixels.
    Bitmap trimToContent(Bitmap bitmap) {
        // Minimums start past the last pixel and maximums at -1, so the first opaque pixel
        // replaces both; if no pixel is opaque they never cross and the check below returns null.
        int minX = bitmap.getWidth();
        int minY = bitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Shifting the ARGB value right by 24 and masking with 255 extracts the alpha
                // byte, so any pixel with alpha above 0 counts as content.
                if (((bitmap.getPixel(x, y) >> 24) & 255) > 0) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        if (maxX < minX || maxY < minY) {
            return null;
        }
        // Width and height are inclusive spans; opaque columns 5 to 9 give a width of 5.
        return Bitmap.createBitmap(bitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);
    }

    /**
     * Only the list is emptied; `startPoint` and `acceptingPoints` keep their values until the
     * next `ACTION_DOWN`.
     */
    public void clearPoints() {
        this.points.clear();
        invalidate();
    }

    @SuppressLint({"ClickableViewAccessibility"})
    public CropView(Context context, Bitmap bitmap, int width, int height) {
        super(context);
        this.sourceBitmap = bitmap;
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.bounds = new Rect(0, 0, width, height);
        this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeWidth(2.0f);
        this.linePaint.setColor(Color.WHITE);
        setOnTouchListener(this);
        this.points = new ArrayList<>();
        this.autoClose = false;
    }

    /**
     * Fills the outline, blurred by 8 px, into a bitmap the size of bounds, then keeps the source
     * only where the outline drew. The path begins at the first point.
     */
    public Bitmap cropBitmap() {
        Bitmap bitmap = null;
        try {
            // The mask is the size of `bounds`, the same space the points were touched in, and is
            // transparent to begin with.
            bitmap = Bitmap.createBitmap(this.bounds.width(), this.bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Path path = new Path();
            for (int i = 0; i < this.points.size(); i++) {
                if (i == 0) {
                    path.moveTo(this.points.get(i).x, this.points.get(i).y);
                } else {
                    path.lineTo(this.points.get(i).x, this.points.get(i).y);
                }
            }
            // The blur softens the mask edge, so the cut-out fades out over about 8 px instead of
            // ending in a hard line.
            paint.setMaskFilter(new BlurMaskFilter(8.0f, BlurMaskFilter.Blur.NORMAL));
            // The default paint style fills, so the open path is filled as if closed between its
            // last and first point.
            canvas.drawPath(path, paint);
            // `SRC_IN` keeps the source only where the mask already has alpha, scaled by that
            // alpha. The source is stretched to the whole canvas, matching how `onDraw` maps it
            // into `bounds`.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(this.sourceBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // If creating the bitmap failed, `bitmap` stays null and `requireNonNull` throws. With no
        // points nothing is drawn, and `trimToContent` returns null.
        return trimToContent(Objects.requireNonNull(bitmap));
    }

    public void setBounds(int width, int height) {
        this.bounds.set(0, 0, width, height);
    }

    public List<Point> getCropPoints() {
        return this.points;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The source is scaled into `bounds` with no paint, so the touch coordinates line up with
        // the mask that `cropBitmap` builds.
        canvas.drawBitmap(this.sourceBitmap, null, this.bounds, null);
        Path path = new Path();
        boolean first = true;
        // Points are taken in pairs, using point i as the curve control and point i+1 as its end.
        // With 5 points: moveTo p0, then quadTo(p2, p3), then lineTo p4; p1 is not drawn.
        for (int i = 0; i < this.points.size(); i += 2) {
            Point point = this.points.get(i);
            if (first) {
                path.moveTo(point.x, point.y);
                first = false;
            } else if (i < this.points.size() - 1) {
                Point next = this.points.get(i + 1);
                path.quadTo(point.x, point.y, next.x, next.y);
            } else {
                // Records the last even-indexed point when the list has an odd length.
                this.endPoint = this.points.get(i);
                path.lineTo(point.x, point.y);
            }
        }
        canvas.drawPath(path, this.linePaint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Point point = new Point();
        // Touch coordinates are truncated to whole pixels.
        point.x = (int) motionEvent.getX();
        point.y = (int) motionEvent.getY();
        // A down starts accepting again and records the start point.
        // Earlier points are not cleared, so strokes accumulate.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.acceptingPoints = true;
            this.startPoint = point;
        }
        if (this.acceptingPoints) {
            if (this.autoClose) {
                if (isNearPoint(this.startPoint, point)) {
                    this.points.add(this.startPoint);
                    this.acceptingPoints = false;
                } else {
                    this.points.add(point);
                }
            } else {
                this.points.add(point);
            }
        }
        // Redraws after every event, even when no point was added.
        invalidate();
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.endPoint = point;
            // Closes only while still accepting and only with more than 12 points, which already
            // satisfies the 10-point test inside `isNearPoint`, so the outcome depends on distance
            // alone.
            if (this.acceptingPoints && this.points.size() > 12 && !isNearPoint(this.startPoint, this.endPoint)) {
                this.acceptingPoints = false;
                this.points.add(this.startPoint);
            }
        }
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }
}
