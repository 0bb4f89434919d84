/*
 * Geometry for a drawable item placed by one Matrix, with horizontal and vertical flip flags;
 * subclasses supply the size, drawing and drawable. containsPoint hit-tests by turning the
 * transformed corners and the touch point back by the matrix rotation, so the item's box is
 * axis-aligned again, then checking the point against that box. Fixed scratch arrays are reused
 * across calls rather than allocated each time.
 */
package sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public abstract class TransformableItem  {

    /**
     * Scratch buffers for containsPoint; the corner arrays hold four x,y pairs.
     */
    private final float[] transformedCorners = new float[8];
    private final float[] touchPoint = new float[2];
    private final float[] corners = new float[8];
    private final float[] mappedCorners = new float[8];
    private final RectF bounds = new RectF();
    private final Matrix matrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private boolean flippedHorizontally;
    private boolean flippedVertically;


    /**
     * Read from the current matrix on every call.
     */
    private float getRotation() {
        return computeRotation(matrix);
    }


    /**
     * For scale s and rotation θ, MSCALE_X is s·cosθ and MSKEW_X is -s·sinθ, so the negated atan2
     * gives θ. Example: 30 degrees gives skew -0.5 and scale 0.866, atan2 gives -30, and the
     * result is 30.
     */
    private float computeRotation(Matrix matrix) {
        double radians = -Math.atan2(getMatrixValue(matrix, Matrix.MSKEW_X), getMatrixValue(matrix, Matrix.MSCALE_X));
        return (float) Math.toDegrees(radians);
    }


    /**
     * Copies all nine values into matrixValues on each call.
     */
    private float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(matrixValues);
        return matrixValues[valueIndex];
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void draw(Canvas canvas);

    public abstract Drawable getDrawable();


    /**
     * Corners and point are rotated about the origin by the same angle, so containment is kept
     * while the box becomes axis-aligned. touchPoint must hold at least two values; it is copied
     * into the field of the same name and left unchanged.
     */
    boolean containsPoint(float[] touchPoint) {
        Matrix tempMatrix = new Matrix();
        tempMatrix.setRotate(-getRotation());

        computeCorners(corners);
        mapPoints(mappedCorners, corners);
        tempMatrix.mapPoints(transformedCorners, mappedCorners);
        tempMatrix.mapPoints(this.touchPoint, touchPoint);

        BoundsCalculator boundsCalculator = new BoundsCalculator();
        boundsCalculator.calculateBounds(this.bounds, transformedCorners);

        return this.bounds.contains(this.touchPoint[0], this.touchPoint[1]);
    }


    /**
     * Writes four x,y pairs in the order top-left, top-right, bottom-left, bottom-right; a flip
     * swaps the pairs along its axis, e.g. a horizontal flip starts with (width, 0).
     */
    void computeCorners(float[] dst) {
        if (!this.flippedHorizontally) {
            if (!this.flippedVertically) {
                dst[0] = 0f;
                dst[1] = 0f;
                dst[2] = getWidth();
                dst[3] = 0f;
                dst[4] = 0f;
                dst[5] = getHeight();
                dst[6] = getWidth();
                dst[7] = getHeight();
            } else {
                dst[0] = 0f;
                dst[1] = getHeight();
                dst[2] = getWidth();
                dst[3] = getHeight();
                dst[4] = 0f;
                dst[5] = 0f;
                dst[6] = getWidth();
                dst[7] = 0f;
            }
        } else {
            if (!this.flippedVertically) {
                dst[0] = getWidth();
                dst[1] = 0f;
                dst[2] = 0f;
                dst[3] = 0f;
                dst[4] = getWidth();
                dst[5] = getHeight();
                dst[6] = 0f;
                dst[7] = getHeight();
            } else {
                dst[0] = getWidth();
                dst[1] = getHeight();
                dst[2] = 0f;
                dst[3] = getHeight();
                dst[4] = getWidth();
                dst[5] = 0f;
                dst[6] = 0f;
                dst[7] = 0f;
            }
        }
    }


    /**
     * 1d forces floating division: a width of 101 gives 50.5, not 50.
     */
    void getCenter(PointF dst) {
        dst.set((float) (1d * getWidth() / 2), (float) (1d * getHeight() / 2));
    }


    /**
     * Maps the local center through the matrix; points and mappedPoints are caller scratch of at
     * least two floats, and mappedPoints keeps the result too.
     */
    public void getMappedCenter(final PointF dst,
                                float[] mappedPoints,
                                float[] points) {
        getCenter(dst);
        points[0] = dst.x;
        points[1] = dst.y;

        mapPoints(mappedPoints, points);
        dst.set(mappedPoints[0], mappedPoints[1]);
    }


    void mapPoints(float[] dst, float[] src) {
        matrix.mapPoints(dst, src);
    }


    /**
     * Returns the live matrix, so changing it moves the item.
     */
    public Matrix getMatrix() {
        return matrix;
    }


    /**
     * Copies the values in, so later changes to the argument do not affect the item.
     */
    public TransformableItem setMatrix(Matrix matrix) {
        this.matrix.set(matrix);
        return this;
    }


    boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }


    TransformableItem setFlippedHorizontally(boolean flippedHorizontally) {
        this.flippedHorizontally = flippedHorizontally;
        return this;
    }


    boolean isFlippedVertically() {
        return flippedVertically;
    }


    TransformableItem setFlippedVertically(boolean flippedVertically) {
        this.flippedVertically = flippedVertically;
        return this;
    }
}
