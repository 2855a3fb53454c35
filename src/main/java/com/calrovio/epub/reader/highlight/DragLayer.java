package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * An extension of {@link PositionedLayout} that intercepts touch and key events so that
 * they can be used to control the {@link DragController}.
 */
public class DragLayer extends PositionedLayout implements DragSource, DropTarget {

	/**
	 * An object reference to the DragController that tracks all of the touch and
	 * key events.
	 */
	DragController dragController;
	
	/**
	 * Both constructor arguments go to PositionedLayout; the layer does nothing with events until
	 * setDragController has run.
	 */
	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo) {
		// dragInfo must be a View that is already a child of this layer. Any other object fails
		// the cast, and updateViewLayout works only on children.
		final View view = (View) dragInfo;
		
		// The view keeps its current size and only moves. Subtracting the grab offset keeps the
		// touched point under the finger: a drop at (200, 300) with offsets (20, 10) puts the
		// view's left/top at (180, 290).
		final int width = view.getWidth();
	    final int height = view.getHeight();
	    
	    // Drop the item to the new location
	    this.updateViewLayout(view, new PositionedLayoutParams(width, height, x - xOffset, y - yOffset));
	}

	@Override
	public boolean isDragEnabled() {
		return true;
	}

	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Do nothing
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Do nothing
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Do nothing
	}

	@Override
	public void onTargetHover(View view, boolean hovering) {
		// Do nothing
	}
	
	/**
	 * Let the controller handle and consume the key event, and if it is not used, let super handle it.
	 * <p>
	 * Parent method.
	 * @see android.view.ViewGroup#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// setDragController must run before the first key event, or dragController is null here.
		// The controller sees the key first; super gets it only when the controller returns false.
		return dragController.onKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	/**
	 * Lets the controller handle a focus move that no view handled.
	 */
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// Unhandled focus moves never reach super; the controller's answer is final.
		return dragController.forwardUnhandledMove(focused, direction);
	}

	/**
	 * Every drop is accepted.
	 */
	@Override
	public boolean canDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo) {
		return true;
	}

	/**
	 * Let the controller decide whether the touch event is intercepted.
	 * <p>
	 * Parent method.
	 * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragController.onInterceptTouch(ev);
	}
	
	/**
	 * Let the controller handle and consume the touch event.
	 * <p>
	 * Parent method.
	 * @see android.view.ViewGroup#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return dragController.onDragTouch(ev);
	}
	
	public void setDragController(DragController controller) {
		dragController = controller;
	}
}
