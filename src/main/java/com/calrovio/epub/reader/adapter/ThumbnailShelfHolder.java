package com.calrovio.epub.reader.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Holds the views of one two-page thumbnail row (left and right tap groups, four page slots and
 * their bookmark marks), kept as its tag.
 */
class ThumbnailShelfHolder {
	final ThumbnailShelfAdapter owner;
	public LinearLayout leftGroup;
	public LinearLayout rightGroup;
	public ImageView thumbnail1;
	public ImageView thumbnail2;
	public ImageView thumbnail3;
	public ImageView thumbnail4;
	public ImageView bookMark1;
	public ImageView bookMark2;
	public ImageView bookMark3;
	public ImageView bookMark4;

	ThumbnailShelfHolder(ThumbnailShelfAdapter adapter)
	{
		this.owner = adapter;
	}

}
