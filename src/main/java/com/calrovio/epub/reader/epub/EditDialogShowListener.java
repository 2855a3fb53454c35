/*
 * Runs when the dialog appears: it sets list.deleting to true and makes the text field focusable
 * and focused. It then attaches CollectionNameConfirmListener to the positive button and
 * ClearNameClickListener to the negative one.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

class EditDialogShowListener implements DialogInterface.OnShowListener{
	private final EditText input;
	private final AlertDialog dialog;
	private final String name;
	private final String folder;
	final BookCollectionList list;
	
	EditDialogShowListener(BookCollectionList list, EditText inputParam, AlertDialog dialogParam, String nameParam, String folderParam){
		this.list = list;
		input = inputParam;
		dialog = dialogParam;
		name = nameParam;
		folder = folderParam;
	}
	
	public void onShow(DialogInterface dialogA){
		list.deleting = true;
		input.setFocusable(true);
		input.requestFocus();
		// Setting the View listener on the button directly replaces the dialog's own click
		// handling, so pressing the button does not dismiss the dialog by itself.
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(new CollectionNameConfirmListener(this, input, name, folder, dialog));
		b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		b.setOnClickListener(new ClearNameClickListener(this, input, dialog));
	}
}
