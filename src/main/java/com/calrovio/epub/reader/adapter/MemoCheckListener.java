/*
 * Turns a click on a memo row's checkbox into a call to MemoListAdapter.onPagePositioned. The
 * position comes from the box's tag, with 1 for ticked or 0 for cleared.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;
import android.widget.CheckBox;

class MemoCheckListener implements View.OnClickListener {
    final MemoListAdapter adapter;

    MemoCheckListener(MemoListAdapter adapter) {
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
