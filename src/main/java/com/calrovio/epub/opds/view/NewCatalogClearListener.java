/*
 * Negative-button handler of the new-catalog dialog: it empties both text fields and dismisses the
 * dialog without adding a catalog.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

class NewCatalogClearListener implements View.OnClickListener {
	
	/**
	 * Back-reference to the DialogShowListener that built this handler; onClick never uses it.
	 */
	final DialogShowListener owner;
	
	private final AlertDialog dialog;
	private final TextView nameInput;
	private final TextView descInput;

	NewCatalogClearListener(DialogShowListener owner, TextView nameInput,
			TextView descInput, AlertDialog dialog) {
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
