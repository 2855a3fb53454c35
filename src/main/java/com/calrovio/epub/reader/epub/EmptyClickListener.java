/*
 * Dialog click listener with an empty body, so a dialog button given it just gets the dialog's
 * default dismissal.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
	final ReflowBookScrollPage page;
	
	EmptyClickListener(ReflowBookScrollPage page){
		this.page = page;
	}
	
	public void onClick(DialogInterface dialog, int which) { }
}
