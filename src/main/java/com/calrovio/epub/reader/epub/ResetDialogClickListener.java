/*
 * Calls closeBook with false, 0 and true for any button, as which is not checked.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class ResetDialogClickListener implements DialogInterface.OnClickListener 
{
	final FixedLayoutBook book;

	ResetDialogClickListener(FixedLayoutBook book) 
	{
		this.book = book;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		book.closeBook(false, 0, true);
	}
}
