/*
 * Handles a click on a grid cell, changing that cell's views through the holder it was built with.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridDownloadClick4Listener implements View.OnClickListener {
	private final ShelfCellHolder holder;
	final ShelfGridAdapter adapter;

	GridDownloadClick4Listener(ShelfGridAdapter adapter, ShelfCellHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		// In edit mode the click does nothing; otherwise rowImage08 is swapped for rowImage09,
		// which gets the same position tag, rowGroup08 is shown, and the item's bottomBorder is
		// reported with codes 2, 100 and 3.
		if (adapter.editable == false) {
			holder.rowImage08.setVisibility(View.GONE);
			holder.rowImage09.setVisibility(View.VISIBLE);
			holder.rowImage09.setTag(pos);
			holder.rowGroup08.setVisibility(View.VISIBLE);
			BorderSettings item = (BorderSettings) adapter.getItem(pos);
			adapter.listener.onItemSelected(v, pos, 2, 100, item.bottomBorder,
					3);
		}
	}
}
