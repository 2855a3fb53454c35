/*
 * Runs when the catalog edit dialog appears. It raises the owner's deleting flag, moves input
 * focus, and wires the positive and negative buttons to EditSaveListener and EditClearListener.
 * The buttons are wired here because AlertDialog.getButton returns null until the dialog is shown.
 * Button listeners set this way replace the default handling, so a click no longer closes the
 * dialog by itself.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class EditDialogShowListener implements DialogInterface.OnShowListener {
	
	final OpdsCatalogList owner;

	private final AlertDialog dialog;
	private final EditText nameInput;
	private final EditText descInput;
	private final String originalName;
	private final String originalDesc;
	private final String parentId;
	
	EditDialogShowListener(OpdsCatalogList owner, EditText nameInput,
			EditText descInput, AlertDialog dialog, String originalName,
			String originalDesc, String parentId) {
		this.owner = owner;
		this.nameInput = nameInput;
		this.descInput = descInput;
		this.dialog = dialog;
		this.originalName = originalName;
		this.originalDesc = originalDesc;
		this.parentId = parentId;
	}

	@Override
	public void onShow(DialogInterface di) {
		// Stays set while the dialog is up; EditDismissListener clears it, and ListRefreshThread
		// waits on it.
		owner.deleting = true;
		nameInput.setFocusable(true);
		nameInput.requestFocus();

		// This request follows the one on nameInput, so focus ends on the description field.
		descInput.requestFocus();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(
						new EditSaveListener(this, nameInput,
								descInput, originalName, originalDesc, parentId, dialog));

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
				.setOnClickListener(
						new EditClearListener(this, nameInput,
								descInput, dialog));
	}
}
