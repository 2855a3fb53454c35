/*
 * Cancel button of the collection name dialog: clears the typed name and closes the dialog.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

class NameDialogCancelClickListener implements View.OnClickListener {
    final NameDialogShowListener parent;
    private final TextView view;
    private final AlertDialog dialog;
    
    NameDialogCancelClickListener(NameDialogShowListener parent, TextView view, AlertDialog dialog) {
        this.parent = parent;
        this.view = view;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        view.setText("");
        dialog.dismiss();
    }
}
