package com.calrovio.epub.reader.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.calrovio.epub.reader.epub.FixedLayoutBook;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;

/**
 * Page-turn view of the fixed-layout readers. It lies over the zoom view and takes its touches
 * only through handleTouch. A press on the right half starts a turn forward and one on the left
 * half a turn back; the release turns the page after a tap, a drag of a quarter of the width, or
 * when pageTurnRequested is set. While a turn is shown (busy) the view draws the sheets of the
 * page source plainly, one page or a spread; otherwise it draws nothing, so the pages beneath show.
 * In two-page mode index i shows the front of sheet i on the right and the back of sheet i - 1 on
 * the left.
 */
public class FixedLayout_CurlView extends View {
	/** Set by the two-page reader; told when a turn starts, is dropped and is done. */
	public FixedLayoutBook book = null;
	/** The one-page reader, told the same way; it turns page by page, so it decides what may turn. */
	public FixedLayoutBookOnePage onePage = null;
	/** Set once the view has a size; the zoom view drops touches until then. */
	public boolean ready = false;
	/** Set while a turn is shown; the reader clears it once its pages are back. */
	public boolean busy = false;
	/** Set by the zoom view when the next release must turn the page. */
	public boolean pageTurnRequested = false;

	private CurlPageSource pageProvider = null;
	private PageSizeListener sizeObserver = null;
	// 1 shows one page, 2 two pages
	private int viewMode = 1;
	private boolean allowLastPageCurl = true;
	private boolean curlEnabled = true;
	private int currentIndex = 0;

	// sheets shown on the left and on the right (or the whole view in one-page mode)
	private CurlPage leftPage = null;
	private CurlPage rightPage = null;
	private boolean pagesDirty = true;

	// the turn under way: 1 back, 2 forward, 0 none
	private int curlDirection = 0;
	private float downX = 0;
	private boolean moved = false;
	private final int touchSlop;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint colorPaint = new Paint();

	public FixedLayout_CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageProvider(CurlPageSource pageProvider) {
		this.pageProvider = pageProvider;
		pagesDirty = true;
		invalidate();
	}

	public void setSizeChangedObserver(PageSizeListener observer) {
		this.sizeObserver = observer;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		pagesDirty = true;
		invalidate();
	}

	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		this.allowLastPageCurl = allowLastPageCurl;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		pagesDirty = true;
		if (busy) {
			loadPages();
		}
		invalidate();
	}

	/**
	 * Moves to index without fetching or drawing; the sheets are fetched when next shown.
	 */
	public void setCurrentIndex_NoRedraw(int index) {
		currentIndex = index;
		pagesDirty = true;
	}

	/**
	 * Fetches the sheets again, for example once new page images are saved.
	 */
	public void reloadPages() {
		pagesDirty = true;
		if (busy) {
			loadPages();
		}
		invalidate();
	}

	public void setCurlEnabled(boolean enabled) {
		curlEnabled = enabled;
	}

	public boolean handleTouch(View view, MotionEvent me) {
		if (!curlEnabled || pageProvider == null || getWidth() == 0) {
			return false;
		}
		float x = me.getX();
		int action = me.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				int direction = x >= getWidth() / 2f ? 2 : 1;
				if (!canTurn(direction)) {
					curlDirection = 0;
					pageTurnRequested = false;
					return false;
				}
				curlDirection = direction;
				downX = x;
				moved = false;
				busy = true;
				loadPages();
				if (book != null) {
					book.onZoomStart();
				} else if (onePage != null) {
					onePage.startPageLoading();
				}
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				if (curlDirection == 0) {
					return false;
				}
				if (Math.abs(x - downX) > touchSlop) {
					moved = true;
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (curlDirection == 0) {
					return false;
				}
				int direction = curlDirection;
				curlDirection = 0;
				// distance dragged toward the turn: leftward forward, rightward back
				float pulled = direction == 2 ? downX - x : x - downX;
				boolean turn = action == MotionEvent.ACTION_UP
						&& (pageTurnRequested || !moved || pulled > getWidth() / 4f);
				pageTurnRequested = false;
				if (turn) {
					turnPage(direction);
				} else {
					busy = false;
					if (book != null) {
						book.onZoomEnd();
					} else if (onePage != null) {
						onePage.finishPageLoading();
					}
					invalidate();
				}
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Index 0 is the empty sheet before the cover, so in two-page mode the first spread is 1. The
	 * last sheet is curled only when allowed.
	 */
	private boolean canTurn(int direction) {
		if (onePage != null) {
			return true;
		}
		if (direction == 2) {
			int last = pageProvider.getPageCount() - (allowLastPageCurl ? 0 : 1);
			return currentIndex < last;
		}
		return currentIndex > (viewMode == 2 ? 1 : 0);
	}

	private void turnPage(int direction) {
		currentIndex += direction == 2 ? 1 : -1;
		pagesDirty = true;
		loadPages();
		if (book != null) {
			book.turnPage(direction);
		} else if (onePage != null) {
			onePage.showPageAt(direction);
		} else {
			// no reader waits on the turn, so nothing would clear busy
			busy = false;
		}
		invalidate();
	}

	private void loadPages() {
		if (!pagesDirty || pageProvider == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		pagesDirty = false;
		int count = pageProvider.getPageCount();
		int pageWidth = viewMode == 2 ? getWidth() / 2 : getWidth();
		rightPage = fetchPage(currentIndex, count, pageWidth);
		leftPage = viewMode == 2 ? fetchPage(currentIndex - 1, count, pageWidth) : null;
	}

	private CurlPage fetchPage(int index, int count, int pageWidth) {
		if (index < 0 || index >= count) {
			return null;
		}
		CurlPage page = new CurlPage();
		pageProvider.fillPage(page, pageWidth, getHeight(), index);
		return page;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			if (sizeObserver != null) {
				sizeObserver.onPageSizeChanged(w, h);
			}
			pagesDirty = true;
			ready = true;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Idle, the view stays clear, background included. busy is cleared from outside, so while
		// it is set the view redraws itself until it sees the change.
		if (busy) {
			super.draw(canvas);
			postInvalidateDelayed(50);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		if (viewMode == 2) {
			drawSide(canvas, leftPage, false, new RectF(0, 0, w / 2, h));
			drawSide(canvas, rightPage, true, new RectF(w / 2, 0, w, h));
		} else {
			drawSide(canvas, rightPage, true, new RectF(0, 0, w, h));
		}
	}

	/**
	 * Draws the front of page, or its back turned the right way round, into rect.
	 */
	private void drawSide(Canvas canvas, CurlPage page, boolean front, RectF rect) {
		if (page == null) {
			return;
		}
		Bitmap bitmap = front ? page.frontBitmap : page.backBitmap;
		int color = front ? page.frontColor : page.backColor;
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.save();
			if (!front) {
				canvas.scale(-1, 1, rect.centerX(), rect.centerY());
			}
			canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
			canvas.restore();
		}
		if (color != 0) {
			colorPaint.setColor(color);
			canvas.drawRect(rect, colorPaint);
		}
	}
}
