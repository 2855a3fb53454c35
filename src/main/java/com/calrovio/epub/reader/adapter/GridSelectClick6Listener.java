/*
 * Select handler for a shelf cell. It reads the position stored as an Integer tag on the view and
 * forwards it to the adapter's listener with codes 2 and 500, the item's outerBorder and index 5;
 * the item must be a BorderSettings.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

import com.calrovio.epub.reader.entity.BorderSettings;

class GridSelectClick6Listener implements View.OnClickListener {
    
    final ShelfGridAdapter owner;
    
    GridSelectClick6Listener(ShelfGridAdapter owner) {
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
                        ((BorderSettings) owner.getItem(position)).outerBorder,
                        5);
    }

}
