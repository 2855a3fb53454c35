/*
 * Cancel listener for showProgress; it does nothing, so a cancelled progress dialog stays
 * referenced until showOrUpdateProgress finds it not showing and replaces it.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {

        final ReaderBaseActivity activity;

        ProgressCancelListener(ReaderBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }
