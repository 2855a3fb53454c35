/*
 * Select handler for a shelf cell: it forwards the Integer-tagged position to the adapter's
 * listener with codes 2 and 500, the item's bottomBorder and index 3.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridSelectClick4Listener implements View.OnClickListener {
	
	final ShelfGridAdapter owner;
	
	GridSelectClick4Listener(ShelfGridAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		int position = (Integer) view.getTag();
		owner.listener
				.onItemSelected(
						view,
						position,
						2,
						500,
						((BorderSettings) owner.getItem(position)).bottomBorder,
						3);
	}

}
