/*
 * Reports a select-button click to the adapter's listener, with the position from the button's tag
 * and a constant 0 as the third argument.
 */
package com.calrovio.epub.reader.adapter;

import android.view.View;

class ImportFileSelectListener implements View.OnClickListener {
    final ImportFileAdapter adapter;

	ImportFileSelectListener(ImportFileAdapter adapter) {
        this.adapter = adapter;
	}

	@Override
	public void onClick(View view){

		int position = (Integer)view.getTag();

        adapter.listener.onPagePositioned(view, position, 0);

	}
}
