/*
 * Forwards a tap to ThumbnailOnePageAdapter.onPagePositioned as page 4, using the row position in
 * the view's tag, which must be an Integer.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class OnePageClick4Listener implements View.OnClickListener {

	final ThumbnailOnePageAdapter adapter;
	
	OnePageClick4Listener(ThumbnailOnePageAdapter adapter) {
		this.adapter = adapter;
	}
	
	public void onClick(View view) {
		int pageIndex = (Integer)view.getTag();
		adapter.onPagePositioned(view, pageIndex, 4);
	}
	
}
