/*
 * Holds the four views of one table-of-contents row for TocListAdapter, which fills them on first
 * inflation and keeps the holder as the row's tag.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

class TocCellHolder {
	final TocListAdapter owner;
	public LinearLayout contentsGroup;
	public TextView pageLabel;
	public TextView depthLabel;
	public TextView textLabel;
	

	TocCellHolder(TocListAdapter adapter)
	{
		this.owner = adapter;
	}

}
