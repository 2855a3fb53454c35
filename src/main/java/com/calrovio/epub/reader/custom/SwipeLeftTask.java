/*
 * Runnable that feeds one reused MotionEvent to the view's curlView as a down, moves and up at
 * half screen height. It keeps view.locked set for the whole run and blocks its thread while
 * sleeping between moves.
 */
package com.calrovio.epub.reader.custom;

import android.graphics.Point;
import android.view.MotionEvent;

import com.calrovio.epub.reader.util.DeviceUtil;

class SwipeLeftTask implements Runnable {
	final FixedZoomView view;

	SwipeLeftTask(FixedZoomView view) {
		this.view = view;
	}
	// Simulates a drag from the right edge to the left third of the screen.
	@Override
	public void run() {
		view.locked = true;

		Point size = DeviceUtil.getScreenSize(view.context);
		float fromX = size.x;
		float toX = size.x / 3;
		// Each move is a 3 px step padded to this many ms, less the time handleTouch took. Width
		// 540 gives toX 180, so there are 360/3 = 120 steps and 200/120 = 1 ms per step.
		int timePerPixel = 200 / ((int)(size.x - toX) / 3);
		MotionEvent event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, fromX, size.y / 2, 0);
		view.curlView.handleTouch(null, event);

		event.setAction(MotionEvent.ACTION_MOVE);
		for (int x = size.x; x >= toX; x -= 3) {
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
