/*
 * Clears the list screen's deleting flag when a dialog closes; NameDialogShowListener sets that
 * flag and ExitWaitThread waits on it.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class BookCollectionDialogDismissListener implements DialogInterface.OnDismissListener {
	final BookCollectionList list;
	BookCollectionDialogDismissListener(BookCollectionList list) {
		this.list = list;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		list.deleting = false;
	}
}
