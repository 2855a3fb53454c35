/*
 * Takes the position stored in the view's tag, fetches that BorderSettings item and passes its
 * leftBorder, with codes 2, 300 and 0, to the adapter's listener.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridCoverClick1Listener implements View.OnClickListener {
	final ShelfGridAdapter adapter;

	GridCoverClick1Listener(ShelfGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		// The tag must hold an Integer, or the cast or unboxing throws.
		int pos = (Integer) v.getTag();
		BorderSettings item = (BorderSettings) adapter.getItem(pos);
		adapter.listener.onItemSelected(v, pos, 2, 300, item.leftBorder, 0);
	}
}
