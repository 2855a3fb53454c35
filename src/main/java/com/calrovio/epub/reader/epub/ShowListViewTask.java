/*
 * Switches the shelf to the row list by hiding the thumbnail grid and showing the list, then
 * invalidates the list so its rows are redrawn.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class ShowListViewTask implements Runnable {
	final BookCollectionShelfList shelf;
	ShowListViewTask(BookCollectionShelfList shelf) {
		this.shelf = shelf;
	}
	@Override
	public void run() {
		shelf.thumbnailListView.setVisibility(View.GONE);
		shelf.shelfListView.setVisibility(View.VISIBLE);
		shelf.shelfListView.invalidateViews();
	}
}
