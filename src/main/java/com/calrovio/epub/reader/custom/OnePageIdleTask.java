/*
 * Runnable holding a FixedZoomViewOnePage; its run body is empty.
 */
package com.calrovio.epub.reader.custom;

class OnePageIdleTask implements Runnable {
	final FixedZoomViewOnePage page;

	OnePageIdleTask(FixedZoomViewOnePage page) {
		this.page = page;
	}
	@Override
	public void run() {}
}
