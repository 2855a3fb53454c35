package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose selected row can be dragged to a new place. Only the row given to
 * setDragEnabled starts a drag, and a touch on one of its clickable children (its buttons) is left
 * to that child. The row follows the finger as a floating image; each time it passes over another
 * row the move is reported, through the drag listener's onDrop while both rows are on screen and
 * through the drop listener otherwise (the list scrolls at its top and bottom edges). The owner
 * moves the item; the enabled row follows it.
 */
public class DragNDropListView extends ListView {

	private boolean dragEnabled = false;
	private int dragPosition = -1;
	private boolean dragging = false;
	private boolean dropped = false;

	private DragListener dragListener = null;
	private ScrollListener dropListener = null;

	private Bitmap dragBitmap = null;
	private int dragTop = 0;
	private int touchOffset = 0;

	public DragNDropListView(Context context) {
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Turning dragging off also clears the dropped flag, so owners ask wasDropped before that.
	 */
	public void setDragEnabled(boolean enabled, int position) {
		dragEnabled = enabled;
		dragPosition = position;
		if (!enabled) {
			dropped = false;
		}
	}

	/**
	 * True once a row was moved since dragging was last turned off.
	 */
	public boolean wasDropped() {
		return dropped;
	}

	public void setListItemDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setListItemDropListener(ScrollListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			dragTo((int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragging && dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragTop, null);
		}
	}

	private boolean startDrag(int x, int y) {
		if (!dragEnabled || dragListener == null || pointToPosition(x, y) != dragPosition) {
			return false;
		}
		View row = getChildAt(dragPosition - getFirstVisiblePosition());
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0
				|| hitsClickable(row, x - row.getLeft(), y - row.getTop())) {
			return false;
		}

		// The image is taken before the owner hides the row.
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		touchOffset = y - row.getTop();
		dragTop = row.getTop();
		dragging = true;
		dragListener.onStartDrag(row);
		invalidate();
		return true;
	}

	private void dragTo(int y) {
		int height = dragBitmap.getHeight();
		dragTop = Math.max(0, Math.min(y - touchOffset, getHeight() - height));
		int centerY = dragTop + height / 2;

		// Near the top or bottom edge the list scrolls by half a row.
		if (centerY < getHeight() / 5) {
			smoothScrollBy(-height / 2, 100);
		} else if (centerY > getHeight() * 4 / 5) {
			smoothScrollBy(height / 2, 100);
		}

		int target = pointToPosition(getWidth() / 2, centerY);
		if (target != INVALID_POSITION && target != dragPosition) {
			int first = getFirstVisiblePosition();
			View dragView = getChildAt(dragPosition - first);
			View dropView = getChildAt(target - first);
			if (dragView != null && dropView != null) {
				dragListener.onDrop(dragView, dragPosition, dropView, target);
			} else if (dropListener != null) {
				dropListener.onScrolled(dragPosition, target);
			}
			dragPosition = target;
			dropped = true;
		}
		showRows(dragPosition);
		invalidate();
	}

	private void stopDrag() {
		dragging = false;
		View row = getChildAt(dragPosition - getFirstVisiblePosition());
		if (row != null) {
			dragListener.onStopDrag(row);
		}
		showRows(-1);
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();
	}

	/**
	 * Recycled rows keep their visibility, so every row but the one under the floating image
	 * (position hidden, -1 for none) is made visible again.
	 */
	private void showRows(int hidden) {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(first + i == hidden ? View.INVISIBLE : View.VISIBLE);
		}
	}

	private static boolean hitsClickable(View view, int x, int y) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE
						&& x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
					if (child.isClickable() || hitsClickable(child, x - child.getLeft(), y - child.getTop())) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
