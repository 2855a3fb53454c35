/*
 * Handler that restarts the detail screen's cover load when it receives message code 4567. It
 * reuses the entry, image view and metrics last stored on the view, so catalogData holds whatever
 * DetailLayoutListener or later code set.
 */
package com.calrovio.epub.opds.view;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.opds.download.CoverLoader;

class DetailRefreshHandler extends Handler {

    final OpdsCatalogDetailedEntryView view;

    DetailRefreshHandler(OpdsCatalogDetailedEntryView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4567: {
                CoverLoader local = new CoverLoader(view, view.messageHandler2);
                local.loadCover(view.entryInfo, view.coverImage, view.catalogData);
                break;
            }
        }
    }
}
