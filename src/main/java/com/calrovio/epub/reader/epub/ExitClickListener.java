/*
 * Handles a dialog button that leaves without saving: with the flag set it closes the list screen
 * with a slide-out animation, otherwise it sends message 100 to the screen's handler.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

import com.compassmedia.epub.reader.app.R;

class ExitClickListener implements DialogInterface.OnClickListener {
	final BookCollectionList list;
	private final boolean finishOnConfirm;
	
	ExitClickListener(BookCollectionList list, boolean finishOnConfirm) {
		this.list = list;
		this.finishOnConfirm = finishOnConfirm;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (finishOnConfirm) {
			list.finish();
			list.overridePendingTransition(0, R.anim.slide_out_right);
		} else {
			list.handler.sendEmptyMessage(100);
		}
	}
}
