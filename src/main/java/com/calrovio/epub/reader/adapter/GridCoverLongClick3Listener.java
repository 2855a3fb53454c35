/*
 * On a long press, reads the position from the view's tag and passes that item's rightBorder, with
 * codes 2, 400 and 2, to the adapter's listener.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridCoverLongClick3Listener implements View.OnLongClickListener {
	final ShelfGridAdapter adapter;

	GridCoverLongClick3Listener(ShelfGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public boolean onLongClick(View v) {
		int pos = (Integer) v.getTag();
		BorderSettings item = (BorderSettings) adapter.getItem(pos);
		adapter.listener.onItemSelected(v, pos, 2, 400, item.rightBorder, 2);
		// Returning true marks the long press as consumed.
		return true;
	}
}
