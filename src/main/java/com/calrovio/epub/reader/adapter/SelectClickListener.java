/*
 * Reports a tap on a row's select icon to the adapter's ItemSelectionListener as action code 30,
 * with the tagged position.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class SelectClickListener implements View.OnClickListener {
	final BookBuyAdapter adapter;
	
	SelectClickListener(BookBuyAdapter adapter) { 
		this.adapter = adapter; 
	}
	
	@Override
	public void onClick(View view) {
		int position = (Integer)view.getTag();
		
		adapter.listener.onItemSelected(view, position, 1, 30, null, 0);
	}
}
