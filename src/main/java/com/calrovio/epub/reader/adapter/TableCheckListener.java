/*
 * Relays a table-list checkbox click to TableListAdapter.onPagePositioned, which passes it to the
 * hosting context, with 1 for checked and 0 for unchecked.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.CheckBox;

/**
 * 테이블 목차 아이템 체크 리스너.
 * 
 *
 */
class TableCheckListener implements View.OnClickListener {
	final TableListAdapter adapter;

	TableCheckListener(TableListAdapter adapter) { 
		this.adapter = adapter; 
	}
	
	@Override
	public void onClick(View v) {
		// getView sets this position tag only when checkMode is nonzero.
		int position = (Integer)v.getTag();
		
		if(((CheckBox)v).isChecked()) {
			adapter.onPagePositioned(v, position, 1);
		} else {
			adapter.onPagePositioned(v, position, 0);
		}
	}
}
