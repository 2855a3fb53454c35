/*
 * Positive-button handler of the new-catalog dialog. It passes the typed name and description to
 * the list's bookRepository.addCatalog and acts on the NameResult. Success schedules message 100
 * on the list's handler after 70 ms and closes the dialog; FAIL clears the fields and closes it.
 * An invalid or duplicate name shows a long toast and keeps the dialog open for correction.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.NameResult;
import com.calrovio.epub.reader.util.DialogUtil;

class NewCatalogConfirmListener implements View.OnClickListener {
	
	final DialogShowListener owner;
	
	private final AlertDialog dialog;
	private final TextView nameInput;
	private final TextView descInput;

	NewCatalogConfirmListener(DialogShowListener owner, TextView nameInput,
			TextView descInput, AlertDialog dialog) {
		this.owner = owner;
		this.nameInput = nameInput;
		this.descInput = descInput;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		String name = nameInput.getText().toString();
		String desc = descInput.getText().toString();

		// The name is not checked here, so empty or repeated names are judged only through
		// addCatalog's result.
		NameResult result = owner.list.bookRepository.addCatalog(name, desc);

		switch (result) {
		case SUCCESS:
			owner.list.handler.sendEmptyMessageDelayed(100, 70L);
			dialog.dismiss();
			break;

		case FAIL:
			nameInput.setText("");
			descInput.setText("");
			dialog.dismiss();
			break;

		case ERR_INVALID_NAME:
			DialogUtil.showLongToastText(owner.list.context, owner.list
					.getString(R.string.opds_catalog_invalid_name_msg));
			break;

		case ERR_DUPLICATED_NAME:
			DialogUtil.showLongToastText(owner.list.context, owner.list
					.getString(R.string.opds_catalog_duplicated_name_msg));
			break;
		
		default:
			break;
		}
	}
}
