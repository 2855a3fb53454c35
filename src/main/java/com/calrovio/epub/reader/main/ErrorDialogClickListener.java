/*
 * Handles the confirm button of the error dialog built in ReaderBaseActivity.onError: it clears
 * the activity's alertDialog reference, then calls its onErrorDismissed hook.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {

        final ReaderBaseActivity activity;

        ErrorDialogClickListener(ReaderBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.alertDialog = null;
            activity.onErrorDismissed();
        }
    }
