/*
 * Does the reverse of ShowBookListRunnable: hides the list, shows the grid and notifies
 * gridAdapter so the cells redraw.
 */
package com.calrovio.epub.store.order;

import android.view.View;

class ShowGridRunnable implements Runnable {
	final BookShelfMain owner;

	ShowGridRunnable(final BookShelfMain owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.listView.setVisibility(View.GONE);
		owner.gridView.setVisibility(View.VISIBLE);
		owner.gridAdapter.notifyDataSetChanged();
	}
}
