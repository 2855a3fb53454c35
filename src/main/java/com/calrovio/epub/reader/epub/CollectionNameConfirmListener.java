/*
 * Confirms a collection rename typed into a dialog. The button handler compares the entered text
 * with the original name and, only when they differ, asks the owner's book repository to rename
 * the collection. It then reacts to the returned NameResult: on invalid or duplicate names it
 * shows a toast and keeps the dialog open for correction. On success it refreshes the list through
 * its handler, and on failure it clears the field; both of these close the dialog.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.NameResult;
import com.calrovio.epub.reader.util.DialogUtil;

class CollectionNameConfirmListener implements View.OnClickListener {
    final EditDialogShowListener owner;
    private final EditText nameInput;
    private final String originalName;
    private final String collectionId;
    private final AlertDialog dialog;

    CollectionNameConfirmListener(EditDialogShowListener owner, EditText nameInput,
            String originalName, String collectionId, AlertDialog dialog) {
        this.owner = owner;
        this.nameInput = nameInput;
        this.originalName = originalName;
        this.collectionId = collectionId;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String input = nameInput.getText().toString();
        // An unchanged name does nothing at all, not even closing the dialog, so no repository
        // call is made for a no-op rename.
        if (!originalName.equals(input)) {
            NameResult result = owner.list.bookRepository.renameCollection(collectionId, input);
            switch (result) {
                // For invalid and duplicate names the dialog stays open, so the user can edit the
                // text and confirm again.
                case ERR_INVALID_NAME:
                    DialogUtil.showShortToastText(owner.list.context, owner.list.getString(R.string.book_collection_invalid_name_msg));
                    break;
                case ERR_DUPLICATED_NAME:
                    DialogUtil.showShortToastText(owner.list.context, owner.list.getString(R.string.book_collection_duplicated_name_msg));
                    break;
                case SUCCESS:
                    // Message 100 is posted after 70 ms on the list's handler before the dialog
                    // closes, so the list update runs after the dismissal has been processed.
                    owner.list.handler.sendEmptyMessageDelayed(100, 70L);
                    dialog.dismiss();
                    break;
                case FAIL:
                    // On failure the typed text is discarded before closing, unlike the success
                    // path, which leaves the field as typed.
                    nameInput.setText("");
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
