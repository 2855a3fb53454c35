/*
 * Views of one pen list row, found once on inflation and kept as the row's tag for PenListAdapter.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

final class PenViewHolder {
	final PenListAdapter $;

	public TextView title;
	public TextView date;
	public TextView selectionText;
	public TextView page;
	public CheckBox checkBox;

	PenViewHolder(PenListAdapter $) {
		this.$ = $;
	}
}
