/*
 * Clears the list screen's deleting flag when a dialog closes, which releases the wait loop in
 * ExitWaitThread.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class BookCollectionDismissListener implements DialogInterface.OnDismissListener {
	final BookCollectionList list;
	BookCollectionDismissListener(BookCollectionList list) {
		this.list = list;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		list.deleting = false;
	}
}
