/*
 * Runnable holding a FixedZoomViewOnePage; running it does nothing.
 */
package com.calrovio.epub.reader.custom;

class OnePageEmptyTask implements Runnable {
	final FixedZoomViewOnePage page;

	OnePageEmptyTask(FixedZoomViewOnePage page) {
		this.page = page;
	}
	@Override
	public void run() {}
}
