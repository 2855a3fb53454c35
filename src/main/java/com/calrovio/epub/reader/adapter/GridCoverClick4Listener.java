/*
 * Takes the position stored in the view's tag, fetches that BorderSettings item and passes its
 * bottomBorder, with codes 2, 300 and 3, to the adapter's listener.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridCoverClick4Listener implements View.OnClickListener {
	final ShelfGridAdapter adapter;

	GridCoverClick4Listener(ShelfGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		BorderSettings item = (BorderSettings) adapter.getItem(pos);
		adapter.listener.onItemSelected(v, pos, 2, 300, item.bottomBorder, 3);
	}
}
