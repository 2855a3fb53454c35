package com.calrovio.epub.reader.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Holds the views of one single-page thumbnail row (four page groups, their images and bookmark
 * marks), kept as its tag.
 */
class OnePageShelfHolder {
	final ThumbnailOnePageAdapter owner;
	public LinearLayout thumbnailNoGroup1;
	public LinearLayout thumbnailNoGroup2;
	public LinearLayout thumbnailNoGroup3;
	public LinearLayout thumbnailNoGroup4;
	public ImageView thumbnail1;
	public ImageView thumbnail2;
	public ImageView thumbnail3;
	public ImageView thumbnail4;
	public ImageView bookMark1;
	public ImageView bookMark2;
	public ImageView bookMark3;
	public ImageView bookMark4;

	OnePageShelfHolder(ThumbnailOnePageAdapter adapter)
	{
		this.owner = adapter;
	}

}
