/*
 * Long-click handler for a shelf grid cell. It forwards the Integer-tagged position to the
 * adapter's listener with codes 2 and 400, the item's innerBorder and index 4.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridCoverLongClick5Listener implements View.OnLongClickListener {
	
	final ShelfGridAdapter owner;
	
	GridCoverLongClick5Listener(ShelfGridAdapter owner) {
		this.owner = owner;
	}

	@Override
	public boolean onLongClick(View view) {
		int position = (Integer) view.getTag();
        owner.listener
                .onItemSelected(
                        view,
                        position,
                        2,
                        400,
                        ((BorderSettings) owner.getItem(position)).innerBorder,
                        4);
		// Returning true consumes the long press, so no plain click fires after it.
		return true;
	}

}
