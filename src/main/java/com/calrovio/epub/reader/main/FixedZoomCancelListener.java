/*
 * Cancel listener given to the zoom loading dialog in showLoadingOverlay; onCancel is empty, so a
 * cancel leaves the activity's loadingDialog field as it was.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class FixedZoomCancelListener implements DialogInterface.OnCancelListener {

        final ReaderBaseActivity activity;

        FixedZoomCancelListener(ReaderBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }
