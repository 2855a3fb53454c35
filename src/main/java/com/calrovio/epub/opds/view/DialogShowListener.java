/*
 * When the dialog appears, marks the list as deleting and wires the positive and negative buttons
 * to listeners. Each listener gets this object, both text views and the dialog.
 */
package com.calrovio.epub.opds.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

class DialogShowListener implements DialogInterface.OnShowListener {

    private final AlertDialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    final OpdsCatalogList list;

    DialogShowListener(OpdsCatalogList list, AlertDialog dialog, TextView titleView, TextView messageView) {
        this.list = list;
        this.dialog = dialog;
        this.titleView = titleView;
        this.messageView = messageView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        list.deleting = true;
        // AlertDialog buttons are only available once the dialog is shown, which is why the wiring
        // happens here. Setting a click listener directly on a button also replaces the dialog's
        // own handler, so a press no longer dismisses the dialog by itself.
        Button positiveBtn = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new NewCatalogConfirmListener(this, titleView, messageView, this.dialog));
        Button negativeBtn = this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeBtn.setOnClickListener(new NewCatalogClearListener(this, titleView, messageView, this.dialog));
    }
}
