/*
 * Handles the confirming button of a save prompt: it stores the current item order, sets the
 * collection sort preference to 1, then either closes the screen or sends message 100 to its
 * handler, depending on the flag it was built with.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.AppPrefs;

class ConfirmSaveClickListener implements DialogInterface.OnClickListener {
	final BookCollectionList list;
	private final boolean finishOnConfirm;
	
	ConfirmSaveClickListener(BookCollectionList list, boolean finishOnConfirm) {
		this.list = list;
		this.finishOnConfirm = finishOnConfirm;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Saves the order of list.items first, then resets the collection sort to 1 and redraws the sort
		// buttons.
		list.bookRepository.updateCollectionOrder(list.items);
		AppPrefs.setCollectionSort(list.context, 1);
		list.updateSortButtons();
		if (finishOnConfirm) {
			// Closing path: no enter animation (0), and the list slides out to the right.
			list.finish();
			list.overridePendingTransition(0, R.anim.slide_out_right);
		} else {
			// Staying path: the screen remains open and its handler receives message 100.
			list.handler.sendEmptyMessage(100);
		}
	}
}
