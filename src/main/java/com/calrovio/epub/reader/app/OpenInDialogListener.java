/*
 * Handles the confirm button of the alert that OpenInHandler shows during an open-in import.
 */
package com.calrovio.epub.reader.app;

import android.content.DialogInterface;

import com.compassmedia.epub.reader.app.R;

class OpenInDialogListener implements DialogInterface.OnClickListener {
    final OpenInHandler owner;

    OpenInDialogListener(OpenInHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is cleared first so that, if the import is still running, its end message calls
        // finishImport itself; meanwhile only a stopping notice is shown, otherwise the import is
        // wrapped up at once.
        owner.dialogShowing = false;
        if (owner.importing) {
            owner.launcher.showOrUpdateProgress(owner.launcher.getString(R.string.jop_stopping_msg));
        } else {
            owner.finishImport();
        }
    }
}
