/*
 * Runnable that calls update on the held view's gestureHelper on each run.
 */
package com.calrovio.epub.reader.custom;

class ZoomViewUpdater implements Runnable {
	final FixedZoomView view;

	ZoomViewUpdater(FixedZoomView view) {
		this.view = view;
	}
	@Override
	public void run() {
		view.gestureHelper.update();
	}
}
