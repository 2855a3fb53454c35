/*
 * Recomputes the shelf layout, resets the shelf, refreshes adapters with argument 2, then sends
 * message 100 to the shelf's handler.
 */
package com.calrovio.epub.reader.epub;

class ShelfRefreshTask implements Runnable {
	final BookCollectionShelfList shelf;
	ShelfRefreshTask(BookCollectionShelfList shelf) {
		this.shelf = shelf;
	}
	@Override
	public void run() {
		shelf.computeLayout();
		shelf.resetShelf();
		shelf.refreshAdapters(2);
		// Sent last, after the adapters are refreshed; ShelfMessageHandler maps 100 to applyAdd.
		shelf.handler.sendEmptyMessage(100);
	}
}
