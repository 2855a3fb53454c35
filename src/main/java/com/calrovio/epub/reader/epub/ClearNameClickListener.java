/*
 * Clears the collection-name text field and dismisses the rename dialog when its clear button is
 * clicked, leaving the stored name unchanged.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class ClearNameClickListener implements View.OnClickListener {
    final EditDialogShowListener owner;
    private final EditText nameInput;
    private final AlertDialog dialog;

    ClearNameClickListener(EditDialogShowListener owner, EditText nameInput, AlertDialog dialog) {
        this.owner = owner;
        this.nameInput = nameInput;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Emptying the field before dismissing means the dialog shows no stale text if it is shown
        // again.
        nameInput.setText("");
        dialog.dismiss();
    }
}
