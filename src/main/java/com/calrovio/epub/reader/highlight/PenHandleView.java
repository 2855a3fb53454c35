/*
 * Shows a snapshot of page content inside a small rounded bubble with a drop shadow. The
 * constructor lays out a shadow rectangle and a body rectangle from the given width, height and
 * screen density. It also prepares the paints and a double-headed arrow path whose direction is
 * chosen by arrowUp. renderBubble then paints the shadow, clips to the rounded body, draws the
 * supplied bitmap with a fading grey overlay, and sets the result as the view's image.
 */
package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

public class PenHandleView extends ImageView{
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint shadowPaint;
	private float density;
	private Path arrowPath;
	private Path bodyPath;
	private Rect bodyRect;
	private Rect shadowRect;
	private boolean arrowUp;
	private int width;
	private int height;
	
	
	
	public PenHandleView(Context context, int width, int height, boolean arrowUp) {
		super(context);
		
		this.arrowUp = arrowUp;
		
		density = getResources().getDisplayMetrics().density;
		
		this.width = width;
		this.height = height;
		
		
		// Vertical gradient that is translucent grey at the top and fully transparent from 75% of
		// the height down.
		LinearGradient gradientFill = new LinearGradient(this.width/2, 0, this.width/2, this.height, new int[] {
				Color.argb(50, 50, 50, 50), 0,
				0 }, new float[] {0,0.75f,1},
				Shader.TileMode.CLAMP);
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setShader(gradientFill);
		
		strokePaint = new Paint();
		strokePaint.setColor(Color.argb(255, 71, 114, 225));
		strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(1f * density);
		
		// The shadow rectangle starts 2dp from the left and is 1dp larger than the body on every
		// side; at density 2 it spans 4 to width+8 across and 0 to height+4 down.
		int sl = Math.round(2 * density);
		int st = 0;
		int sr = sl + this.width + (Math.round(1 * density) * 2);
		int sb = st + this.height + (Math.round(1 * density) * 2);
		shadowRect = new Rect(sl, st, sr, sb);

		// The body sits 1dp inside the shadow; at density 2 it spans 6 to width+6 across and 2 to
		// height+2 down.
		int l = Math.round(1 * density) + sl;
		int t = st + Math.round(1 * density);
		int r = l + this.width;
		int b = t + this.height;
		bodyRect = new Rect(l, t, r, b);
		
		bodyPath = new Path();
		RectF rectf = new RectF(bodyRect);
		bodyPath.addRoundRect(rectf, 4 * density, 4 * density, Path.Direction.CW);
		
		if( arrowUp ){
			// horizontal double-headed arrow
			int len = Math.round(4 * density);
			// The arrow heads are 8dp tall and 5dp deep, joined by a line through the body's
			// vertical middle.
			int _t = t + this.height / 2 - len;
			int _b = t + this.height / 2 + len;
			int _r = r;
			int _l5 = l + Math.round(5 * density);
			int _r5 = _r - Math.round(5 * density);
			arrowPath = new Path();
			arrowPath.moveTo(l, _t);
			arrowPath.lineTo(l, _b);
			arrowPath.lineTo(_l5, (_t + _b)/2);
			arrowPath.close();
			
			Path arrowPath2 = new Path();
			arrowPath2.moveTo(_l5, (_t + _b)/2);
			arrowPath2.lineTo(_r5, (_t + _b)/2);
			arrowPath2.close();
			arrowPath.addPath(arrowPath2);
			
			arrowPath2.reset();
			arrowPath2.moveTo(_r5, (_t + _b)/2);
			arrowPath2.lineTo(_r, _b);
			arrowPath2.lineTo(_r, _t);
			arrowPath2.close();
			arrowPath.addPath(arrowPath2);
			
		}
		else{
			// vertical double-headed arrow
			int len = Math.round(4 * density);
			// The same shape turned upright: heads 8dp wide and 5dp deep at the top and bottom,
			// centred across the body.
			int _l = l + this.width / 2 - len;
			int _r = l + this.width / 2 + len;
			int _b = b;
			int _t5 = _b - Math.round(5 * density);
			int _b5 = t + Math.round(5 * density);
			arrowPath = new Path();
			arrowPath.moveTo(_l, t);
			arrowPath.lineTo(_r, t);
			arrowPath.lineTo((_l + _r)/2, _b5);
			arrowPath.close();
			
			Path arrowPath2 = new Path();
			arrowPath2.moveTo((_l + _r)/2, _b5);
			arrowPath2.lineTo((_l + _r)/2, _t5);
			arrowPath2.close();
			arrowPath.addPath(arrowPath2);
			
			arrowPath2.reset();
			arrowPath2.moveTo((_l + _r)/2, _t5);
			arrowPath2.lineTo(_r, _b);
			arrowPath2.lineTo(_l, _b);
			arrowPath2.close();
			arrowPath.addPath(arrowPath2);
		}
		
		
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.GRAY);
		shadowPaint.setStrokeWidth(0f);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
		// The shadow is blurred over 2dp and dropped 1dp, in translucent black.
		shadowPaint.setShadowLayer(2 * density, 0, Math.round(1 * density), Color.argb(50, 0, 0, 0));
		
		
		this.setScaleType(ScaleType.CENTER);
	}
	
	/**
	 * The bitmap is the shadow rectangle plus 4dp in width and 3dp in height; at density 2 with a
	 * 100 by 50 body that is 112 by 60. That size is also the return value.
	 */
	public Point renderBubble(Bitmap mergedBitmap, int left, int top){
		Bitmap clippedBitmap = Bitmap.createBitmap(
				shadowRect.width()  + Math.round(2 * density) * 2,
				shadowRect.height() + Math.round(1 * density) + Math.round(2 * density),
				Bitmap.Config.ARGB_8888);
		
		Canvas clippedCavas = new Canvas(clippedBitmap);
		
		clippedCavas.drawRoundRect(new RectF(shadowRect), 4 * density, 4 * density, shadowPaint);
		
		// Clipping comes after the shadow so the shadow stays whole, while the content and overlay
		// keep the body's rounded corners.
		clippedCavas.clipPath(bodyPath);
		clippedCavas.drawBitmap(mergedBitmap, bodyRect.left, bodyRect.top, null);
	
		clippedCavas.drawRect(bodyRect, fillPaint);
		this.setImageBitmap(clippedBitmap);
		
		return new Point(clippedBitmap.getWidth(), clippedBitmap.getHeight());
	}



}
