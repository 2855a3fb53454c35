/*
 * Calls finishReader with false, 0 and true whichever button is pressed, because the which
 * argument is not checked.
 */
package com.calrovio.epub.reader.epub;

import android.content.DialogInterface;

class OnePageResetDialogClickListener implements DialogInterface.OnClickListener {
    final FixedLayoutBookOnePage page;

    OnePageResetDialogClickListener(FixedLayoutBookOnePage page) {
        this.page = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        page.finishReader(false, 0, true);
    }
}
