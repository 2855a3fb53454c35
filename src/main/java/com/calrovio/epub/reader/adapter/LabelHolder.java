/*
 * Holds one TextView for a row, tied to an OptionAdapter.
 */
package com.calrovio.epub.reader.adapter;

import android.widget.TextView;

class LabelHolder {
	final OptionAdapter owner;
	public TextView label;

	LabelHolder(OptionAdapter adapter)
	{
		this.owner = adapter;
	}

}
