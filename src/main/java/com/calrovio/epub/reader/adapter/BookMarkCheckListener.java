/*
 * Relays a bookmark checkbox click to BookMarkAdapter.onPagePositioned, with 1 for checked and 0
 * for unchecked.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.CheckBox;

/**
 * 책갈피 리스트 체크 리스너.
 * 
 *
 */
class BookMarkCheckListener implements View.OnClickListener {
	final BookMarkAdapter adapter;
	
	BookMarkCheckListener(BookMarkAdapter adapter) { 
		this.adapter = adapter; 
	}

	@Override
	public void onClick(View v) {
		// getView stores the row position as this tag when the checkbox is shown.
		int position = (Integer)v.getTag();
		
		if(((CheckBox)v).isChecked()) {
			adapter.onPagePositioned(v, position, 1);
		} else {
			adapter.onPagePositioned(v, position, 0);
		}
	}
}
