/*
 * Clears the name and description fields of the catalog edit dialog and dismisses it without
 * saving anything; EditDialogShowListener attaches it to the dialog's negative button.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class EditClearListener implements View.OnClickListener {
	
	/**
	 * Back-reference to the show listener that built this handler; onClick never reads it.
	 */
	final EditDialogShowListener owner;

	private final AlertDialog dialog;
	private final EditText nameInput;
	private final EditText descInput;

	EditClearListener(EditDialogShowListener owner, EditText nameInput,
			EditText descInput, AlertDialog dialog) {
		this.owner = owner;
		this.nameInput = nameInput;
		this.descInput = descInput;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		nameInput.setText("");
		descInput.setText("");
		dialog.dismiss();
	}
}
