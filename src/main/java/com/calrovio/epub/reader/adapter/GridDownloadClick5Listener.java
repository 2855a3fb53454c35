/*
 * Download click handler for a shelf cell. Outside edit mode it hides rowImage13, shows rowImage14
 * and rowGroup16, and forwards the position to the adapter's listener with codes 2 and 100, the
 * item's innerBorder and index 4. While owner.editable is true, the click does nothing.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridDownloadClick5Listener implements View.OnClickListener {
    
    final ShelfGridAdapter owner;
    private final ShelfCellHolder holder;
    
    GridDownloadClick5Listener(ShelfGridAdapter owner, ShelfCellHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int position = (Integer) view.getTag();
        if (!owner.editable) {
            holder.rowImage13
                    .setVisibility(View.GONE);

            holder.rowImage14.setVisibility(View.VISIBLE);
            // rowImage14 gets the same Integer position tag that every listener here reads back
            // with a cast, so it must be set before rowImage14 can be clicked.
            holder.rowImage14.setTag(position);

            holder.rowGroup16.setVisibility(View.VISIBLE);

            owner.listener
                    .onItemSelected(
                            view,
                            position,
                            2,
                            100,
                            ((BorderSettings) owner.getItem(position)).innerBorder,
                            4);
        }
    }

}
