/*
 * Switches the shelf from the grid to the list view and tells listAdapter its data changed, so the
 * rows are rebuilt.
 */
package com.calrovio.epub.store.order;

import android.view.View;

class ShowBookListRunnable implements Runnable {
	final BookShelfMain owner;

	ShowBookListRunnable(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.gridView.setVisibility(View.GONE);
		owner.listView.setVisibility(View.VISIBLE);
		owner.listAdapter.notifyDataSetChanged();
	}
}
