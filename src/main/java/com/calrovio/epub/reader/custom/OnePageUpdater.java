/*
 * Runnable that calls update on the held page's gestureTracker each run.
 */
package com.calrovio.epub.reader.custom;

class OnePageUpdater implements Runnable {
	final FixedZoomViewOnePage page;

	OnePageUpdater(FixedZoomViewOnePage page) {
		this.page = page;
	}
	@Override
	public void run() {
		page.gestureTracker.update();
	}
}
