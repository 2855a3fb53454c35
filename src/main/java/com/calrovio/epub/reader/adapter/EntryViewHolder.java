/*
 * Caches the views of one catalog entry row so EntryListAdapter.getView can rebind a recycled row
 * without findViewById. It is stored as the row's tag.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class EntryViewHolder {
	final EntryListAdapter $;
	public ImageView icon;
	public FrameLayout thumbnailFrame;
	public ImageView thumbnail;
	public TextView title;
	public TextView authors;
	public TextView summary;
	public LinearLayout contentsLayout;
	public LinearLayout loadingLayout;

	EntryViewHolder(EntryListAdapter $) {
		this.$ = $;
	}
}
