/*
 * Takes the position stored in the view's tag, fetches that BorderSettings item and passes its
 * topBorder, with codes 2, 200 and 1, to the adapter's listener.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridDownloadCancel2Listener implements View.OnClickListener {
	final ShelfGridAdapter adapter;

	GridDownloadCancel2Listener(ShelfGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer) v.getTag();
		BorderSettings item = (BorderSettings) adapter.getItem(pos);
		adapter.listener.onItemSelected(v, pos, 2, 200, item.topBorder, 1);
	}
}
