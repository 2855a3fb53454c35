/*
 * Cancel listener for the plain loading dialog that showLoading creates; onCancel is empty, so a
 * cancel changes no activity state.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class OverlayCancelListener implements DialogInterface.OnCancelListener {

        final ReaderBaseActivity activity;

        OverlayCancelListener(ReaderBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }
