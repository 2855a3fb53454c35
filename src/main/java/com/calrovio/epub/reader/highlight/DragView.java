/*
 * A floating, translucent window that shows a bitmap under the finger during a drag.
 * DragController builds it from a snapshot and the grab offset, calls addToWindow once with the
 * press point, then moveTo for each move and removeFromWindow at the end. The view sizes itself to
 * its bitmap and recycles that bitmap once it is detached.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class DragView extends View
{
    private Bitmap bitmap;
    private Paint paint;
    /**
     * Grab offset inside the bitmap; it is subtracted from every finger position so the pressed
     * point stays under the finger.
     */
    private int offsetX;
    private int offsetY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private float scale = 1f;
    
    public DragView(Context context, Bitmap dragBitmap, int offsetX, int offsetY,
            int bitmapOffsetX, int bitmapOffsetY, int bitmapWidth, int bitmapHeight) {
        super(context);
        this.windowManager = ((WindowManager)context.getSystemService("window"));
        Matrix matrix = new Matrix();
        float scale = (1.0F * bitmapWidth + 0) / bitmapWidth;
        matrix.setScale(scale, scale);
        // Takes the region given by bitmapOffsetX, bitmapOffsetY, bitmapWidth and bitmapHeight
        // from the source, with filtering on.
        this.bitmap = Bitmap.createBitmap(dragBitmap, bitmapOffsetX, bitmapOffsetY, bitmapWidth, bitmapHeight, matrix, true);
        this.offsetX = (offsetX + 0);
        this.offsetY = (offsetY + 0);
    }

    /**
     * Must follow addToWindow, because WindowManager throws when asked to remove a view it never
     * added.
     */
    void removeFromWindow() {
        this.windowManager.removeView(this);
    }

    /**
     * Example: a finger at (400, 600) with grab offset (50, 100) puts the window's top-left at
     * (350, 500). This needs the layoutParams set in addToWindow.
     */
    void moveTo(int x, int y){
        this.layoutParams.x = (x - this.offsetX);
        this.layoutParams.y = (y - this.offsetY);
        this.windowManager.updateViewLayout(this, this.layoutParams);
    }

    public void addToWindow(IBinder windowToken, int x, int y){
        // WRAP_CONTENT size, TYPE_APPLICATION_SUB_PANEL on the given token, laid out in screen
        // with no limits, translucent. Top-left gravity makes x and y absolute.
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, x - this.offsetX, y - this.offsetY, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        localLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        localLayoutParams.token = windowToken;
        localLayoutParams.setTitle("DragView");
        // Kept so moveTo can change x and y and relayout the same window.
        this.layoutParams = localLayoutParams;
        this.windowManager.addView(this, localLayoutParams);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The bitmap is recycled once the window manager detaches this view, so a removed DragView
        // cannot be shown again.
        try{
        	bitmap.recycle();
        }catch (Exception e) {
		}
    }

    @Override
    protected void onDraw(Canvas canvas){
        float translateScale = scale;
        // Below a scale of 1, the canvas is shifted by half the width lost to shrinking and then
        // scaled, using the same shift vertically: width 200 at scale 0.8 gives a 20-pixel shift
        // on both axes.
        if (translateScale < 0.999F ) {
            float width = bitmap.getWidth();
            float transX = (width - width * translateScale) / 2.0F;
            float transY = transX;
            canvas.translate(transX, transY);
            canvas.scale(translateScale, translateScale);
        }
        canvas.drawBitmap(bitmap, 0.0F, 0.0F, this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // WRAP_CONTENT in addToWindow resolves to this, so the window is exactly the size of the
        // bitmap.
        setMeasuredDimension(this.bitmap.getWidth(), this.bitmap.getHeight());
    }
}
