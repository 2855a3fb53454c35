package com.calrovio.epub.reader.entity;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Follows one touch from down to up and counts the clicks of a multi-tap, so a view can tell a
 * tap, a double tap, a drag and a horizontal swipe apart.
 */
public class TouchTracker {

	/** Distance a touch may move and still count as a tap. */
	private static final float TAP_SLOP = 10;
	/** Horizontal distance that makes a move a swipe. */
	private static final float SWIPE_DISTANCE = 50;
	/** Clicks further apart than this start a new count. */
	private static final long MULTI_CLICK_TIMEOUT = 500;

	/** The current touch moved beyond the tap slop. */
	public boolean moved = false;
	/** The current touch is a horizontal swipe. */
	public boolean swiped = false;
	/** Set by the owner while taps must not open links. */
	public boolean ignoreTaps = false;

	private float startX = 0;
	private float startY = 0;
	private int eventKind = 0;
	private int clickCount = 0;
	private long lastClickTime = 0;
	/** 0 idle or pressed, 1 a single click, 2 moved, 3 more than one click. */
	private int state = 0;
	/** 0 none, 2 swipe to the right (previous page), 3 swipe to the left (next page). */
	private int swipeDirection = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable clickCountReset = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};
	private final Runnable fullReset = new Runnable() {
		@Override
		public void run() {
			update();
			moved = false;
			swiped = false;
			swipeDirection = 0;
			eventKind = 0;
		}
	};

	/**
	 * Starts a touch at x, y. kind tells the owner which view the touch came from.
	 */
	public void reset(float x, float y, int kind) {
		startX = x;
		startY = y;
		eventKind = kind;
		moved = false;
		swiped = false;
		swipeDirection = 0;
		state = 0;
	}

	/**
	 * Clears the whole gesture, clicks included, after delayMs.
	 */
	public void reset(int delayMs) {
		handler.removeCallbacks(fullReset);
		handler.postDelayed(fullReset, delayMs);
	}

	public void onTouchMove(float x, float y) {
		float dx = x - startX;
		float dy = y - startY;
		if (Math.abs(dx) > TAP_SLOP || Math.abs(dy) > TAP_SLOP) {
			moved = true;
			state = 2;
		}
		if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
			swiped = true;
			swipeDirection = dx > 0 ? 2 : 3;
		}
	}

	/**
	 * Counts the release of a touch as a click. A click more than MULTI_CLICK_TIMEOUT after the
	 * last one starts a new count.
	 */
	public void registerClick() {
		long now = SystemClock.uptimeMillis();
		if (now - lastClickTime > MULTI_CLICK_TIMEOUT) {
			clickCount = 0;
		}
		lastClickTime = now;
		clickCount++;
		if (!moved) {
			state = (clickCount == 1) ? 1 : 3;
		}
	}

	/**
	 * Ends the click count after delayMs.
	 */
	public void postClickCountReset(int delayMs) {
		handler.removeCallbacks(clickCountReset);
		handler.postDelayed(clickCountReset, delayMs);
	}

	/**
	 * Ends the click count now.
	 */
	public void update() {
		clickCount = 0;
		lastClickTime = 0;
		state = 0;
	}

	public int getClickCount() {
		return clickCount;
	}

	public int getEventKind() {
		return eventKind;
	}

	public int getState() {
		return state;
	}

	public int getSwipeDirection() {
		return swipeDirection;
	}

}
