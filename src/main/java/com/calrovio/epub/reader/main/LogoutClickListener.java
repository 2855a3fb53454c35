/*
 * Positive-button handler for the logout dialog built in ReaderBaseActivity.confirmLogout; a click
 * calls resetUser, which writes the default user as the login id.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class LogoutClickListener implements DialogInterface.OnClickListener {

        final ReaderBaseActivity activity;

        LogoutClickListener(ReaderBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.resetUser();
        }
    }
