package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.CheckBox;

/**
 * Reads the checkbox state after the click has toggled it. The tag must be the Integer position
 * set in getView.
 */
class PenCheckListener implements View.OnClickListener {
	final PenListAdapter $;
	
	PenCheckListener(PenListAdapter penListAdapter) {
		$ = penListAdapter;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		boolean isChecked = ((CheckBox)v).isChecked();
		if (isChecked) {
			// Tell the listener that the pen item is checked.
			$.onPagePositioned(v, position, 1);
		} else {
			// Tell the listener that the pen item is unchecked.
			$.onPagePositioned(v, position, 0);
		}
	}
}
