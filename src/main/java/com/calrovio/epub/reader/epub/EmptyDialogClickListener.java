/*
 * Dialog click listener whose onClick takes no action for any button.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class EmptyDialogClickListener implements DialogInterface.OnClickListener {
	final ReflowBookTwoPage page;

	EmptyDialogClickListener(ReflowBookTwoPage page_) {
		page = page_;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
