/*
 * Starts a download from a row's download icon: unless the adapter is already downloading, it
 * swaps to the cancel icon and progress box, then reports code 10.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class DownloadClickListener implements View.OnClickListener {
	final BookBuyAdapter adapter;
	private final ItemViewHolder holder;

	DownloadClickListener(BookBuyAdapter adapter, ItemViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}
	
	@Override
	public void onClick(View view) {
		int position = (Integer)view.getTag();
		
		if(!adapter.downloading){
			holder.actionIcon1.setVisibility(View.GONE);
			holder.actionIcon2.setVisibility(View.VISIBLE);
			// Tagging the cancel icon lets DownloadCancelListener read this position.
			holder.actionIcon2.setTag(position);
			holder.actionBox1.setVisibility(View.VISIBLE);
			adapter.listener.onItemSelected(view, position, 1, 10, null, 0);
		}
	}
}
