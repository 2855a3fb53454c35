/*
 * Forwards a tap to ThumbnailShelfAdapter.onPagePositioned as page 2, using the row position in
 * the view's Integer tag.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class ShelfClick2Listener implements View.OnClickListener {

	final ThumbnailShelfAdapter adapter;
	
	ShelfClick2Listener(ThumbnailShelfAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void onClick(View view) {
		int pageIndex = (Integer)view.getTag();
		adapter.onPagePositioned(view, pageIndex, 2);
	}
	
}
