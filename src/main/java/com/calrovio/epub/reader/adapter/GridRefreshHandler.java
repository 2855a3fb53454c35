/*
 * Every message, whatever its what or obj, makes the adapter call notifyDataSetChanged on this
 * handler's looper thread.
 */
package com.calrovio.epub.reader.adapter;

import android.os.Handler;
import android.os.Message;

class GridRefreshHandler extends Handler {
	final ShelfGridAdapter adapter;

	GridRefreshHandler(ShelfGridAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void handleMessage(Message msg) {
		adapter.notifyDataSetChanged();
	}
}
