/*
 * Saves edits from the catalog edit dialog when its positive button is pressed. It compares the
 * typed name and description with the values the dialog opened with. It then asks the list's
 * bookRepository to update the catalog identified by parentId and acts on the returned NameResult:
 * success schedules a refresh and closes the dialog, FAIL clears the fields and closes it, and a
 * rejected name shows a toast and leaves the dialog open.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.NameResult;
import com.calrovio.epub.reader.util.DialogUtil;

class EditSaveListener implements View.OnClickListener {

    final EditDialogShowListener owner;

    private final EditText nameInput;
    private final EditText descInput;
    /**
     * Values shown when the dialog opened; both must be non-null, because onClick calls equals on
     * them.
     */
    private final String originalName;
    private final String originalDesc;
    private final String parentId;
    private final AlertDialog dialog;

    EditSaveListener(EditDialogShowListener owner, EditText nameInput, EditText descInput, String originalName, String originalDesc, String parentId, AlertDialog dialog) {
        this.owner = owner;
        this.nameInput = nameInput;
        this.descInput = descInput;
        this.originalName = originalName;
        this.originalDesc = originalDesc;
        this.parentId = parentId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String name = nameInput.getText().toString();
        String desc = descInput.getText().toString();

        // nothing changed, keep the dialog open
        if (originalName.equals(name) && originalDesc.equals(desc)) {
            return;
        }

        // owner.owner reaches the OpdsCatalogList through the show listener that created this
        // handler.
        NameResult result = owner.owner.bookRepository
                .updateCatalog(parentId,
                        name, desc);

        switch (result) {
            case SUCCESS:
                // Because of the 70 ms delay, message 100 reaches the handler only after this
                // click returns and the dismiss below has been issued.
                owner.owner.handler
                        .sendEmptyMessageDelayed(100, 70L);
                dialog.dismiss();
                break;

            case FAIL:
                nameInput.setText("");
                descInput.setText("");
                dialog.dismiss();
                break;

            // Invalid or duplicate names keep the dialog open with the typed text intact so it can
            // be corrected; any other result does nothing.
            case ERR_INVALID_NAME:
                DialogUtil.showLongToastText(
                        owner.owner.context,
                        owner.owner
                                .getString(R.string.opds_catalog_invalid_name_msg));
                break;

            case ERR_DUPLICATED_NAME:
                DialogUtil
                        .showLongToastText(
                                owner.owner.context,
                                owner.owner
                                        .getString(R.string.opds_catalog_duplicated_name_msg));
                break;
            default:
                break;
        }
    }
}
