/*
 * Download click handler for a shelf cell. Outside edit mode it hides rowImage28, shows rowImage29
 * and rowGroup27, and forwards the position to the adapter's listener with codes 2 and 100, the
 * item's topBorder and index 1. While owner.editable is true, the click does nothing.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridDownloadClick2Listener implements View.OnClickListener {
    
    final ShelfGridAdapter owner;
    private final ShelfCellHolder holder;
    
    GridDownloadClick2Listener(ShelfGridAdapter owner, ShelfCellHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        if (!owner.editable) {
            holder.rowImage28
                    .setVisibility(View.GONE);

            holder.rowImage29.setVisibility(View.VISIBLE);
            // rowImage29 gets the same Integer position tag that every listener here reads back
            // with a cast, so it must be set before rowImage29 can be clicked.
            holder.rowImage29.setTag(position);

            holder.rowGroup27.setVisibility(View.VISIBLE);

            owner.listener
                    .onItemSelected(
                            view,
                            position,
                            2,
                            100,
                            ((BorderSettings) owner.getItem(position)).topBorder,
                            1);
        }
    }
}
