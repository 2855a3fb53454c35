/*
 * Wires the name dialog's buttons when it appears and sets the list's deleting flag while it is
 * shown.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

class NameDialogShowListener implements DialogInterface.OnShowListener {
	final BookCollectionList list;
	private final AlertDialog dialog;
	private final TextView view;
	
	NameDialogShowListener(BookCollectionList list, AlertDialog dialog, TextView view) {
		this.list = list;
		this.dialog = dialog;
		this.view = view;
	}
	@Override
	public void onShow(DialogInterface dialogInterface) {
		// Makes ExitWaitThread wait until a dismiss listener clears this flag.
		list.deleting = true;
		
		// Buttons are only available once the dialog is shown. Replacing their click listeners
		// prevents AlertDialog from closing on every press, so the confirm handler decides when to
		// dismiss.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new NameDialogConfirmClickListener(this, view, dialog));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new NameDialogCancelClickListener(this, view, dialog));
	}
}
