/*
 * Download click handler for a shelf cell. Outside edit mode it hides rowImage23, shows rowImage24
 * and rowGroup23, and forwards the position to the adapter's listener with codes 2 and 100, the
 * item's leftBorder and index 0. While owner.editable is true, the click does nothing.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridDownloadClick1Listener implements View.OnClickListener {
    
    final ShelfGridAdapter owner;
    private final ShelfCellHolder holder;
    
    GridDownloadClick1Listener(ShelfGridAdapter owner, ShelfCellHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        if (!owner.editable) {
            holder.rowImage23
                    .setVisibility(View.GONE);

            holder.rowImage24.setVisibility(View.VISIBLE);
            // rowImage24 gets the same Integer position tag that every listener here reads back
            // with a cast, so it must be set before rowImage24 can be clicked.
            holder.rowImage24.setTag(position);

            holder.rowGroup23.setVisibility(View.VISIBLE);

            owner.listener
                    .onItemSelected(
                            view,
                            position,
                            2,
                            100,
                            ((BorderSettings) owner.getItem(position)).leftBorder,
                            0);
        }
    }

}
