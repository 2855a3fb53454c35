/*
 * Runnable that finishes page layout setup. It flags a pending restore, sizes the top adjust panel
 * against the status bar and prepares the library context. When SD card use is on and the book was
 * opened from the bookshelf, it also starts a daemon DeferredActionThread.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

import com.calrovio.epub.reader.config.PathConfig;

class PageLayoutRunnable implements Runnable {

    final ReflowBookOnePage owner;

    PageLayoutRunnable(ReflowBookOnePage ref) {
        owner = ref;
    }

    @Override
    public void run() {
        owner.pendingRestore = true;

        int location[] = new int[2];
        owner.adjustTopPanelMenu.getLocationOnScreen(location);
        // The height is how far the panel's top sits above the status bar's bottom, and never less
        // than 0. Example: statusBarHeight 60 and a panel top at 24 give 36; a panel top at 80
        // gives 0.
        owner.pendingSpine = owner.statusBarHeight - location[1];
        if(owner.pendingSpine < 0)
            owner.pendingSpine = 0;
        LinearLayout.LayoutParams layoutParams0 = (LinearLayout.LayoutParams) owner.adjustTopPanelMenu.getLayoutParams();
        layoutParams0.height = owner.pendingSpine;
        owner.adjustTopPanelMenu.setLayoutParams(layoutParams0);

        owner.prepareMyLibraryContext(owner.loadMode, true);

        if (PathConfig.useSdCard
                && (owner.calledFromBookshelf == 1)) {
            DeferredActionThread pps = new DeferredActionThread(owner,
                    1);
            pps.setDaemon(true);
            pps.start();
        }
    }
}
