/*
 * Background thread that waits until the list's open dialog has closed. It then asks for exit
 * confirmation if the list is editing, or finishes the screen otherwise, and finally clears busy
 * and dismisses dialogs.
 */
package com.calrovio.epub.opds.view;

import com.compassmedia.epub.reader.app.R;

class ListRefreshThread extends Thread {

    final OpdsCatalogList owner;

    public ListRefreshThread(OpdsCatalogList owner) {
        super();
        this.owner = owner;

        // This runs on the constructing thread, so busy is already true before start() is called.
        owner.busy = true;
    }

    @Override
    public void run() {

        // wait until the open dialog has been dismissed
        while (owner.deleting) {
            owner.handler
                    .sendEmptyMessage(1225);

            // The loop polls every 500 ms and ignores an interrupt, so it ends only once deleting
            // turns false.
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }

        }

        if (owner.editing) {
            owner.exitWithConfirm(true);
        } else {
            owner.finish();
            owner.overridePendingTransition(0,
                    R.anim.slide_out_right);
        }

        owner.busy = false;
        owner.dismissDialogs();
    }
}
