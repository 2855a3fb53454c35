/*
 * Forwards a click on the left checkbox of a two-image row to ImageListAdapter.onPagePositioned.
 * It passes the position stored in the box's tag, plus 1 if the box is now ticked or 0 if it was
 * cleared.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.CheckBox;

class DoubleImageLeftCheckListener implements View.OnClickListener {
    final ImageListAdapter adapter;

    DoubleImageLeftCheckListener(ImageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view){

        int position = (Integer) view.getTag();

        boolean	checked = ((CheckBox) view).isChecked();

        if ( checked == true ) {
            adapter.onPagePositioned(view, position, 1);
        }
        else{
            adapter.onPagePositioned(view, position, 0);
        }

    }
}
