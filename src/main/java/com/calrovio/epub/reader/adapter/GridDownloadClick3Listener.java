/*
 * Handles a click on a grid cell, changing that cell's views through the holder it was built with.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridDownloadClick3Listener implements View.OnClickListener {
	private final ShelfCellHolder holder;
	final ShelfGridAdapter adapter;

	GridDownloadClick3Listener(ShelfGridAdapter adapter, ShelfCellHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		// In edit mode the click does nothing; otherwise rowImage03 is swapped for rowImage04,
		// which gets the same position tag so its own handler can look up the item, rowGroup04 is
		// shown, and the item's rightBorder is reported with codes 2, 100 and 2.
		if (adapter.editable == false) {
			holder.rowImage03.setVisibility(View.GONE);
			holder.rowImage04.setVisibility(View.VISIBLE);
			holder.rowImage04.setTag(pos);
			holder.rowGroup04.setVisibility(View.VISIBLE);
			BorderSettings item = (BorderSettings) adapter.getItem(pos);
			adapter.listener.onItemSelected(v, pos, 2, 100, item.rightBorder,
					2);
		}
	}
}
