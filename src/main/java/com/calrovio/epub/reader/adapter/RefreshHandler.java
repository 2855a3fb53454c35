/*
 * Calls notifyDataSetChanged on any message, whatever its content; BookBuyAdapter passes this
 * handler to its BookCoverLoader.
 */
package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

class RefreshHandler extends Handler {
	final BookBuyAdapter adapter;
	
	RefreshHandler(BookBuyAdapter adapter) { 
		this.adapter = adapter; 
	}
	
	@Override
	public void handleMessage(Message msg) {
		adapter.notifyDataSetChanged();
	}
}
