/*
 * Download click handler for a shelf cell. Outside edit mode it hides rowImage18, shows rowImage19
 * and rowGroup20, and forwards the position to the adapter's listener with codes 2 and 100, the
 * item's outerBorder and index 5. While owner.editable is true, the click does nothing.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridDownloadClick6Listener implements View.OnClickListener {
    
    final ShelfGridAdapter owner;
    private final ShelfCellHolder holder;
    
    GridDownloadClick6Listener(ShelfGridAdapter owner, ShelfCellHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        if (!owner.editable) {
            holder.rowImage18
                    .setVisibility(View.GONE);

            holder.rowImage19.setVisibility(View.VISIBLE);
            // rowImage19 gets the same Integer position tag that every listener here reads back
            // with a cast, so it must be set before rowImage19 can be clicked.
            holder.rowImage19.setTag(position);

            holder.rowGroup20.setVisibility(View.VISIBLE);

            owner.listener
                    .onItemSelected(
                            view,
                            position,
                            2,
                            100,
                            ((BorderSettings) owner.getItem(position)).outerBorder,
                            5);
        }
    }
}
