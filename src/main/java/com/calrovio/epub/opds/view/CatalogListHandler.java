/*
 * Handler that drives the catalog list by message code: 100 reloads the catalogs, and 1225 passes
 * the stopping message to the list's showOrUpdateProgress. Any other code is ignored.
 */
package com.calrovio.epub.opds.view;

import android.os.Handler;
import android.os.Message;

import com.compassmedia.epub.reader.app.R;

class CatalogListHandler extends Handler {

    final OpdsCatalogList list;

    CatalogListHandler(OpdsCatalogList list) {
        this.list = list;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 100: {
                list.reloadCatalogs();
                break;
            }
            case 1225: {
                list.showOrUpdateProgress(list.context.getString(R.string.jop_stopping_msg));
                break;
            }
        }
    }
}
