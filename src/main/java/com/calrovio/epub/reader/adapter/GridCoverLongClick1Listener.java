/*
 * Turns a long press on a grid cell into a report to the adapter's listener, looking up the
 * pressed cell's item by the position stored in the view's tag.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

/**
 * Reports action 400 with leftBorder and 0. Returning true consumes the long press, so no click
 * follows.
 */
class GridCoverLongClick1Listener implements View.OnLongClickListener {
    
    final ShelfGridAdapter owner;
    
    GridCoverLongClick1Listener(ShelfGridAdapter owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View view) {
        // A null tag fails on unboxing, and a tag that is not an Integer fails the cast.
        int position = (Integer) view.getTag();
        owner.listener
                .onItemSelected(
                        view,
                        position,
                        2,
                        400,
                        ((BorderSettings) owner.getItem(position)).leftBorder,
                        0);
        return true;
    }

}
