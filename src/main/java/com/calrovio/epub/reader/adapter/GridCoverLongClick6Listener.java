/*
 * Turns a long press on a grid cell into a report to the adapter's listener, with the outer border
 * of the item at the tag's position.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

/**
 * Reports action 400 with outerBorder and 5. Returning true consumes the long press, so no click
 * follows.
 */
class GridCoverLongClick6Listener implements View.OnLongClickListener {
    
    final ShelfGridAdapter owner;
    
    GridCoverLongClick6Listener(ShelfGridAdapter owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (Integer) view.getTag();
        // getItem must return a BorderSettings at this position, or the cast throws before the
        // listener is called.
        owner.listener
                .onItemSelected(
                        view,
                        position,
                        2,
                        400,
                        ((BorderSettings) owner.getItem(position)).outerBorder,
                        5);
        return true;
    }
}
