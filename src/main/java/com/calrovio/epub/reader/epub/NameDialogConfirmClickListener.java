/*
 * Confirm button of the collection name dialog. It asks the repository to add a collection with
 * the typed name and acts on the result.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.compassmedia.epub.reader.app.R;
import com.calrovio.epub.reader.database.NameResult;
import com.calrovio.epub.reader.util.DialogUtil;

class NameDialogConfirmClickListener implements View.OnClickListener {
    final NameDialogShowListener parent;
    private final TextView view;
    private final AlertDialog dialog;
    
    NameDialogConfirmClickListener(NameDialogShowListener parent, TextView view, AlertDialog dialog) {
        this.parent = parent;
        this.view = view;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        // Passed to the repository unchanged; the repository's result decides whether an empty or
        // spaced name is valid.
        String name = view.getText().toString();
        NameResult result = parent.list.bookRepository.addCollection(name);
        switch (result) {
            case SUCCESS:
                // Refresh message 100 is sent after a 70 ms delay, then the dialog closes.
                parent.list.handler.sendEmptyMessageDelayed(100, 70);
                dialog.dismiss();
                return;
            case FAIL:
                // A plain failure clears the field and closes the dialog, with no message shown.
                view.setText("");
                dialog.dismiss();
                return;
            case ERR_INVALID_NAME:
                // Invalid or duplicate names only show a toast and return without dismissing, so
                // the dialog stays open for the user to edit the name.
                DialogUtil.showShortToastText(parent.list.context, parent.list.getString(R.string.book_collection_invalid_name_msg));
                return;
            case ERR_DUPLICATED_NAME:
                DialogUtil.showShortToastText(parent.list.context, parent.list.getString(R.string.book_collection_duplicated_name_msg));
                return;
            default:
                return;
        }
    }
}
