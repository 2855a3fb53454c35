/*
 * Finishes two-page reader layout once views are placed: it sizes the media overlay container from
 * the status bar height and the container's on-screen position, opens the pending page, and may
 * start the daemon cleanup thread.
 */
package com.calrovio.epub.reader.epub;

import android.widget.LinearLayout;

import com.calrovio.epub.reader.config.PathConfig;

class TwoPageLayoutHeightUpdater implements Runnable {
    final ReflowBookTwoPage page;

    TwoPageLayoutHeightUpdater(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // layoutDone is set first, so other code sees layout as finished before the page jump
        // starts.
        page.layoutDone = true;
        int[] loc = new int[2];
        page.mediaOverlayContainer.getLocationOnScreen(loc);
        // With statusBarHeight 48 and the container at screen y 0 the height becomes 48; at y 60
        // the result, -12, is clamped to 0 below.
        page.unusedCounter = page.statusBarHeight - loc[1];
        if (page.unusedCounter < 0) {
            page.unusedCounter = 0;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) page.mediaOverlayContainer.getLayoutParams();
        params.height = page.unusedCounter;
        page.mediaOverlayContainer.setLayoutParams(params);
        // The jump uses pendingLoadMode only after the container has its final height.
        page.jumpToPage(page.pendingLoadMode, true);
        // The cleanup thread starts only when the SD card is in use and cleanupMode is 1, and it
        // is a daemon so it never keeps the process alive.
        if (PathConfig.useSdCard && page.cleanupMode == 1) {
            ReadyCleanupThread thread = new ReadyCleanupThread(page);
            thread.setDaemon(true);
            thread.start();
        }
    }
}
