/*
 * Shows a drawable in an ImageView driven by a Matrix, so the image can be fitted, centered and
 * zoomed. onMeasure records the view size and, when it changes to a non-zero size, resets the zoom
 * and calls applyScale, which fits the image, centers it, sets zoom limits relative to the fit
 * scale and then corrects the offset with fitTranslation. init attaches a ScaleGestureDetector
 * with a ZoomScaleListener and an ImageZoomTouchListener, each built with a reference to this
 * view. onTapAction fires the action listener on a second click.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.calrovio.epub.reader.entity.TouchTracker;

public class ImageZoomView extends ImageView {
    Context context;
    /**
     * After applyScale these hold the scaled image size in pixels, not the view size.
     */
    protected float displayWidth;
    protected float displayHeight;
    /**
     * Negative until the first applyScale sets it.
     */
    float fitScale;

    int viewWidth;
    int viewHeight;

    int baseWidth;
    int baseHeight;

    float minZoom;
    float maxZoom;

    ScaleGestureDetector scaleDetector;
    Matrix matrix;
    /**
     * Multiplies display size in fitTranslation; 1 means the fitted size.
     */
    float zoomScale;
    int touchMode = 0;
    PointF lastTouch = new PointF();
    PointF startTouch = new PointF();
    float[] matrixValues;
    TouchTracker touchTracker = new TouchTracker();
    private ActionCallback actionListener;

    public ImageZoomView(Context context) {
        super(context);
        this.minZoom = 0.5f;
        this.maxZoom = 5f;
        this.zoomScale = 1f;
        this.fitScale = -999f;
        init(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.minZoom = 0.5f;
        this.maxZoom = 5f;
        this.zoomScale = 1f;
        this.fitScale = -999f;
        init(context);
    }

    /**
     * Returns 0 on an axis where the content fits in the view, so a drag along that axis yields no
     * movement.
     */
    final float clampIfFits(float delta, float viewSize,
                            float contentSize) {
        if (contentSize <= viewSize)
            return 0f;
        else
            return delta;
    }

    /**
     * Returns the shift that brings current back into range: content that fits stays inside the
     * view, larger content must cover it. With view 1000, content 1200 and current 50, the range
     * is -200 to 0, so the result is -50; with content 800 and current -10, the range is 0 to 200,
     * so the result is 10.
     */
    private float computeOffset(float current, float viewSize,
                                float contentSize) {
        float delta = 0f;
        float minOffset;
        float maxOffset;

        if (contentSize <= viewSize) {
            minOffset = 0f;
            maxOffset = viewSize - contentSize;
        } else {
            minOffset = viewSize - contentSize;
            maxOffset = 0f;
        }

        if (current < minOffset)
            delta = -current + minOffset;
        else if (current > maxOffset)
            delta = -current + maxOffset;

        return delta;
    }

    final void fitTranslation() {
        float transX;
        float transY;
        float deltaX;
        float deltaY;
        float scaledWidth;
        float scaledHeight;

        this.matrix.getValues(matrixValues);

        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];

        scaledWidth = displayWidth * zoomScale;
        scaledHeight = displayHeight * zoomScale;

        deltaX = computeOffset(transX, this.viewWidth, scaledWidth);
        deltaY = computeOffset(transY, this.viewHeight, scaledHeight);

        // The matrix is touched only when an axis is out of range.
        if (deltaX != 0 || deltaY != 0)
            this.matrix.postTranslate(deltaX, deltaY);
    }

    public void resetZoom() {
        this.zoomScale = 1f;
        // Passing true always takes the fit path, so the image returns to its fitted, centered
        // size.
        applyScale(zoomScale, true);
    }

    public void applyScale(float scaleFactor, boolean aspectFit) {
        Drawable d = getDrawable();

        // Without a drawable, or with a zero intrinsic size, nothing changes; this also avoids
        // division by zero below.
        if (d == null || d.getIntrinsicWidth() == 0
                || d.getIntrinsicHeight() == 0)
            return;

        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();

        float scaleValue = scaleFactor;

        // Fits when the image reaches the view in either direction or when asked. With a view of
        // 1000x800 and an image of 2000x1000, the width and height ratios are 0.5 and 0.8, and the
        // smaller times 0.95 gives 0.475, so maxZoom is about 10.53 and minZoom about 1.05.
        if (intrinsicWidth >= this.viewWidth || intrinsicHeight >= this.viewHeight || aspectFit) {
            float fitToWidthScale = (float) this.viewWidth
                    / intrinsicWidth;
            float fitToHeightScale = (float) this.viewHeight
                    / intrinsicHeight;
            scaleValue = Math.min(fitToWidthScale, fitToHeightScale);
            scaleValue *= 0.95f;
            this.matrix.setScale(scaleValue, scaleValue);
            this.fitScale = scaleValue;
            this.maxZoom = 1f / this.fitScale * 5f;
            this.minZoom = 1f / this.fitScale * 0.5f;
        } else {
            this.matrix.setScale(scaleValue, scaleValue);
            this.fitScale = 1f;
            this.maxZoom = 5f;
            this.minZoom = 0.5f;
        }

        // These first hold half the free space, which centers the image: in the example above,
        // (800-475)/2 = 162.5 and (1000-950)/2 = 25.
        displayHeight = this.viewHeight - intrinsicHeight * scaleValue;
        displayWidth = this.viewWidth - intrinsicWidth * scaleValue;

        displayHeight /= 2;
        displayWidth /= 2;

        matrix.postTranslate(displayWidth, displayHeight);

        // They then become the scaled image size, here 950x475, which fitTranslation multiplies by
        // zoomScale.
        displayWidth = this.viewWidth - displayWidth * 2;
        displayHeight = this.viewHeight - displayHeight * 2;

        setImageMatrix(this.matrix);
        fitTranslation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Returns early when the size is unchanged, so repeat measures keep the current zoom.
        if (w == this.viewWidth && h == this.viewHeight)
            return;

        this.viewWidth = w;
        this.viewHeight = h;

        // A zero width or height is skipped, since fitting would divide by it.
        if ((this.baseWidth != this.viewWidth || this.baseHeight != this.viewHeight)
                && this.viewWidth != 0 && this.viewHeight != 0) {
            this.baseWidth = this.viewWidth;
            this.baseHeight = this.viewHeight;

            this.zoomScale = 1f;

            applyScale(this.zoomScale, true);
        }
    }

    public void setMaxZoom(float a) {
        this.maxZoom = a;
    }

    public void setOnActionListener(ActionCallback a) {
        this.actionListener = a;
    }

    void onTapAction(float x, float y) {
        // Fires the action on the second click in a row; actionListener must be set first, or a
        // double tap throws NullPointerException. Otherwise the count is reset after 500 ms.
        if (this.touchTracker.getClickCount() == 2) {
            this.actionListener.onAction();
        } else {
            this.touchTracker.postClickCountReset(500);
        }
    }

    private void init(Context context) {
        super.setClickable(true);
        this.context = context;
        this.scaleDetector = new ScaleGestureDetector(context,
                new ZoomScaleListener(this));
        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        setImageMatrix(this.matrix);
        // MATRIX scale type is needed for setImageMatrix to control the drawing.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new ImageZoomTouchListener(this));
    }
}
