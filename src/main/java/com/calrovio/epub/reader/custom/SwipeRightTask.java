/*
 * Runnable that drives the view's curlView with a synthetic down, moves and up at half screen
 * height. It holds view.locked for the run and sleeps between moves, blocking its thread.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calrovio.epub.reader.util.DeviceUtil;

class SwipeRightTask implements Runnable {
	final FixedZoomView view;

	SwipeRightTask(FixedZoomView view) {
		this.view = view;
	}
	// Simulates a drag from the left edge to two thirds of the screen width.
	@Override
	public void run() {
		view.locked = true;

		Point size = DeviceUtil.getScreenSize(view.context);
		float fromX = 0;
		float toX = size.x * 2 / 3;
		// Width 540 gives toX 360 and 200/(360/3) = 1 ms per 3 px step. The moves cover x = 0 to
		// 357, so the last move stops below toX.
		int timePerPixel = 200 / ((int)toX / 3);
		MotionEvent event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, fromX, size.y / 2, 0);
		view.curlView.handleTouch(null, event);

		event.setAction(MotionEvent.ACTION_MOVE);
		for (int x = 0; x < toX; x += 3) {
			long startTime = System.currentTimeMillis();
			event.setLocation(x, size.y / 2);
			view.curlView.handleTouch(null, event);
			long delay = timePerPixel - (System.currentTimeMillis() - startTime);
			if (delay < 0L)
				delay = 0L;
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
		}

		event.setAction(MotionEvent.ACTION_UP);
		view.curlView.handleTouch(null, event);
		event.recycle();
		view.locked = false;
	}
}
