/*
 * Switches the shelf to the thumbnail grid by hiding the list and showing the grid, then
 * invalidates the grid so its rows are redrawn.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ShowGridViewTask implements Runnable {
	final BookCollectionShelfList shelf;
	ShowGridViewTask(BookCollectionShelfList shelf) {
		this.shelf = shelf;
	}
	@Override
	public void run() {
		shelf.shelfListView.setVisibility(View.GONE);
		shelf.thumbnailListView.setVisibility(View.VISIBLE);
		shelf.thumbnailListView.invalidateViews();
	}
}
