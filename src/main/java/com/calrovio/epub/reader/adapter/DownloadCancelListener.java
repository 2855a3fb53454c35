/*
 * Sends a cancel action, code 20, for the tagged row to the adapter's ItemSelectionListener.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class DownloadCancelListener implements View.OnClickListener {
	final BookBuyAdapter adapter;
	
	DownloadCancelListener(BookBuyAdapter adapter) { 
		this.adapter = adapter; 
	}

	@Override
	public void onClick(View view) {
		// The tag is the position set by getView or by DownloadClickListener.
		int position = (Integer)view.getTag();
		
		adapter.listener.onItemSelected(view, position, 1, 20, null, 0);
	}
}
