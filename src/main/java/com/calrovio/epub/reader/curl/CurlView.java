package com.calrovio.epub.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Page-turn view of the reflowable readers. It works like FixedLayout_CurlView (touches come in
 * through handleTouch) and adds what the reflow views use: the turn style and duration, the
 * start/end calls for a turn from a given point, and the two page bitmaps a reader hands in
 * directly with setSideBitmaps. The reflow view turns its own page; this view only shows the turn.
 */
public class CurlView extends FixedLayout_CurlView {
	/** 1 paper flip, 2 curl. */
	public int curlStyle = 2;
	/** Length of one turn in ms (200, or 400 in the two-page mode). */
	public int animationDuration = 200;
	/** 1 shows one page, 2 two pages; set through setViewMode. */
	public int viewMode = 1;
	/** 1 or 2 when two pages are shown as one (see setPageOffsets), 0 otherwise. */
	public int twoPagesAsOnePageMode = 0;

	private final float[] margins = new float[4];
	private final int[] pageOffsets = new int[4];
	private Bitmap leftBitmap = null;
	private Bitmap rightBitmap = null;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		super.setViewMode(viewMode);
	}

	/** Margins of the page area as parts of the view (0 to 1): left, top, right, bottom. */
	public void setMargins(float left, float top, float right, float bottom) {
		margins[0] = left;
		margins[1] = top;
		margins[2] = right;
		margins[3] = bottom;
		invalidate();
	}

	public void setTwoPagesAsOnePageMode(int mode) {
		twoPagesAsOnePageMode = mode;
	}

	/** Index offsets of the left and right page of the front and the back sheet. */
	public void setPageOffsets(int frontLeft, int frontRight, int backLeft, int backRight) {
		pageOffsets[0] = frontLeft;
		pageOffsets[1] = frontRight;
		pageOffsets[2] = backLeft;
		pageOffsets[3] = backRight;
	}

	/** Pictures of the two sides, drawn over the page source's sheets while a turn is shown (right = the one-page picture). */
	public void setSideBitmaps(Bitmap left, Bitmap right) {
		leftBitmap = left;
		rightBitmap = right;
		invalidate();
	}

	public void startCurl(float x, float y) {
		curlStyle = 2;
		feed(MotionEvent.ACTION_DOWN, x, y);
	}

	public void endCurl(float x, float y) {
		feed(MotionEvent.ACTION_UP, x, y);
	}

	public void startDoubleCurl(float x, float y) {
		curlStyle = 2;
		feed(MotionEvent.ACTION_DOWN, x, y);
	}

	public void endDoubleCurl(float x, float y) {
		feed(MotionEvent.ACTION_UP, x, y);
	}

	public void startPaperFlip(float x, float y) {
		curlStyle = 1;
		feed(MotionEvent.ACTION_DOWN, x, y);
	}

	public void endPaperFlip(float x, float y) {
		feed(MotionEvent.ACTION_UP, x, y);
	}

	public void startDoublePaperFlip(float x, float y) {
		curlStyle = 1;
		feed(MotionEvent.ACTION_DOWN, x, y);
	}

	public void endDoublePaperFlip(float x, float y) {
		feed(MotionEvent.ACTION_UP, x, y);
	}

	public void feed(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		handleTouch(null, event);
		event.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// the side bitmaps, inside the margins
		float w = getWidth();
		float h = getHeight();
		RectF area = new RectF(w * margins[0], h * margins[1], w * (1 - margins[2]), h * (1 - margins[3]));
		if (viewMode == 2) {
			drawBitmap(canvas, leftBitmap, new RectF(area.left, area.top, area.centerX(), area.bottom));
			drawBitmap(canvas, rightBitmap, new RectF(area.centerX(), area.top, area.right, area.bottom));
		} else {
			drawBitmap(canvas, rightBitmap, area);
		}
	}

	private void drawBitmap(Canvas canvas, Bitmap bitmap, RectF rect) {
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
		}
	}
}
