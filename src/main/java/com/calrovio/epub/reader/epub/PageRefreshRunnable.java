/*
 * Runnable run after a page refresh. For a menu-driven refresh it clears the current web view's
 * pendingPageUpdate. Otherwise, if deleteFeedback is set, it hides the top menu. Whenever
 * deleteFeedback is set, it also calls resetStacksIfBookChanged.
 */
package com.calrovio.epub.reader.epub;

class PageRefreshRunnable implements Runnable {
    final ReflowBookOnePage owner;

    private final boolean deleteFeedback;

    PageRefreshRunnable(ReflowBookOnePage ref, boolean deleteFb) {
        owner = ref;
        deleteFeedback = deleteFb;
    }

    @Override
    public void run() {
        if (owner.fromMenuAction) {
            owner.currentWebView().pendingPageUpdate = false;
        }

        if (!owner.fromMenuAction) {
            if (deleteFeedback)
                owner.hideTopMenu();
        }

        if (deleteFeedback)
            owner.resetStacksIfBookChanged();
    }
}
