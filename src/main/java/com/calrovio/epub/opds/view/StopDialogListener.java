/*
 * Confirm-button handler for alerts from EntryMessageHandler. It clears dialogShowing and, if a
 * stop was requested in the meantime, shows the stopping progress text on the detail view.
 */
package com.calrovio.epub.opds.view;

import android.content.DialogInterface;

import com.compassmedia.epub.reader.app.R;

class StopDialogListener implements DialogInterface.OnClickListener {

    final EntryMessageHandler owner;

    StopDialogListener(EntryMessageHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        owner.dialogShowing = false;
        if (owner.stopRequested) {
            owner.detailView.showOrUpdateProgress(owner.detailView.getString(R.string.jop_stopping_msg));
        }
    }
}
